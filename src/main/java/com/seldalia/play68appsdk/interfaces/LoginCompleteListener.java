/*
 * Callback receiving an integer result code and a UserInfo object.
 */
package com.seldalia.play68appsdk.interfaces;

import com.seldalia.play68appsdk.classes.dataclass.UserInfo;

public interface LoginCompleteListener {
    public void onComplete(int code, UserInfo userInfo);
}
