/*
 * Static check that a credential object has a non-empty username and password. The class cannot be
 * instantiated.
 */
package com.priroto.core.user;

import com.priroto.core.user.dto.UserCredDto;

public class UserUtility {
    private UserUtility() {}

    /**
     * userCred itself must be non-null. Values made only of whitespace count as present.
     */
    public static boolean isValid(UserCredDto userCred) {
        String username = userCred.getUsername();
        String password = userCred.getPassword();
        if( username == null || username.length() == 0 || password == null || password.length() == 0 ) {
            return false;
        } else {
            return true;
        }
    }
}
