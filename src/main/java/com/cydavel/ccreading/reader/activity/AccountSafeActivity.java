/*
 * Account security menu with a back header and two rows: one opens the password-change screen and
 * the other opens the phone-binding screen. All clicks go through the single onClick, which
 * dispatches on the view id.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;

public class AccountSafeActivity extends BaseContextActivity implements  android.view.View.OnClickListener {
	
	private RelativeLayout modifyPasswordLayout,bindMobileLayout;
	

	
	 @Override
     public void onClick(View v){
		 switch (v.getId()) {
		 case R.id.header_back:
			this.finish();
			 break;
		 case R.id.account_modifypass_lay:
			 this.startActivity(new Intent(this, ModifyPasswdActivity.class));
			 break;
		 case R.id.account_bindmobile_lay:
			 this.startActivity(new Intent(this, BindMobileforAccountActivity.class));
			 break;
		 default:
			 break;
		 }
     }
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
     	setContentView(R.layout.account_safe_activity);
     	findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText("账户安全");
 
    	modifyPasswordLayout= (RelativeLayout) findViewById(R.id.account_modifypass_lay);
    	modifyPasswordLayout.setOnClickListener(this); 
    	bindMobileLayout = (RelativeLayout) findViewById(R.id.account_bindmobile_lay);
    	bindMobileLayout.setOnClickListener(this); 
 		
    }
       
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();    	
    }
}
