/*
 * Passes to D.p a message holding the string obtained from FirebaseInstanceId each time the token
 * refresh callback fires; the value is not stored or sent on.
 */
package yo.app.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import rs.lib.D;

public class YoFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.a().d();
        D.p("YoFirebaseInstanceIdService.onTokenRefresh(), token=" + token);
    }

}
