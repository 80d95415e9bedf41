/*
 * Exposes one Capacitor method, sign, which builds a compact HS256-signed JWT from a
 * caller-supplied secret, message and lifetime. The message becomes the token's subject. The call
 * resolves with the token under the key "encoded", or is rejected when the secret is too short for
 * HS256.
 */
package com.orange.sugu.ocd.ocrypto;

import android.util.Log;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.WeakKeyException;

import java.util.Date;

import javax.crypto.SecretKey;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OCrypto")
public class OCryptoPlugin extends Plugin {
    @PluginMethod
    public void sign(PluginCall call) {
        String secretKey = call.getString("key");
        String subject = call.getString("message");
        // ttl counts milliseconds, because it is added to System.currentTimeMillis() below. For
        // example, 60000 makes the token expire one minute after signing.
        int ttl = call.getInt("ttl");
        Log.i("OCrypto", "TTL:" + ttl);
        SecretKey key;
        try {
            key = Keys.hmacShaKeyFor(secretKey.getBytes());
        } catch (WeakKeyException e) {
            // HS256 takes a key of 32 bytes or more
            call.reject(e.getMessage());
            return;
        }
        String jws = Jwts.builder().setSubject(subject).signWith(key, SignatureAlgorithm.HS256).setExpiration(new Date(System.currentTimeMillis() + ttl)).compact();
        JSObject jwt = new JSObject();
        jwt.put("encoded", jws);
        call.resolve(jwt);
    }
}
