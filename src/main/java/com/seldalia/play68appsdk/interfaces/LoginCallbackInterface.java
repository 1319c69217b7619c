/*
 * Declares a callback that receives a login result as a type code, message and user details.
 */
package com.seldalia.play68appsdk.interfaces;

import com.seldalia.play68appsdk.classes.dataclass.UserInfo;

public interface LoginCallbackInterface {
    void onCallback(int type, String message, UserInfo userInfo);
}
