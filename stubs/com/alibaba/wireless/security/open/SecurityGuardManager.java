// Stand-in for the security guard manager: hands out the dynamic data encryption component.
package com.alibaba.wireless.security.open;

import android.content.Context;

import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SecurityGuardManager {

    private static volatile SecurityGuardManager instance;

    private final IDynamicDataEncryptComponent dynamicDataEncryptComp = new IDynamicDataEncryptComponent() {
        @Override
        public String dynamicEncrypt(String data) throws SecException {
            if (data == null) {
                throw new SecException("nothing to encrypt");
            }
            // The result is only Base64 of the UTF-8 bytes, with no key, so anyone can read it
            // back; the security guard's component encrypts the data instead.
            return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String dynamicDecrypt(String data) throws SecException {
            if (data == null) {
                throw new SecException("nothing to decrypt");
            }
            try {
                return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new SecException("not encrypted by this component: " + e.getMessage());
            }
        }
    };

    private SecurityGuardManager() {
    }

    public static SecurityGuardManager getInstance(Context context) throws SecException {
        if (context == null) {
            throw new SecException("no context");
        }
        if (instance == null) {
            synchronized (SecurityGuardManager.class) {
                if (instance == null) {
                    instance = new SecurityGuardManager();
                }
            }
        }
        return instance;
    }

    public IDynamicDataEncryptComponent getDynamicDataEncryptComp() {
        return dynamicDataEncryptComp;
    }
}
