/*
 * Routes permission results for request code 100 to the splash fragment. A grant calls
 * onPhonePermissionGranted, a denial calls onPhonePermissionDenied, and any other code is ignored.
 */
package com.cydavel.ccreading.reader.fragment;

import com.zhy.m.permission.PermissionProxy;

public class SplashFragment$$PermissionProxy implements PermissionProxy<SplashFragment>
{  
    @Override  
    public void grant(SplashFragment source, int requestCode)  
    {  
        switch(requestCode)  
        {
            case 100:
                source.onPhonePermissionGranted();  
        }  
    }  
    @Override  
    public void denied(SplashFragment source, int requestCode)  
    {  
        switch(requestCode)  
        {  
            case 100:
                source.onPhonePermissionDenied();  
        }  
    }  
    @Override  
    public boolean needShowRationale(int requestCode)  
    {  
        // A rationale is never requested, so rationale below is never needed and does nothing.
        return false;
    }  
    @Override  
    public void rationale(SplashFragment target, int requestCode)  
    {  
    } 
}
