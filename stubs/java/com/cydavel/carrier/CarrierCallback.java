// Stand-in for the carrier (China Mobile) number-lookup SDK's callback: onSuccess carries the
// reply and the phone number, onFailure the carrier's reply, onError a result code.
package com.cydavel.carrier;

import org.json.JSONObject;

public interface CarrierCallback {
    void onSuccess(JSONObject response, String phoneNumber);

    void onFailure(JSONObject response);

    void onError(int resultCode);
}
