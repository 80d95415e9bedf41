package com.orange.sugu.ocd.ocrypto;

import android.util.Log;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.util.Date;

import javax.crypto.SecretKey;

import x2.a1_2;
import x2.j0_2;
import x2.u0_2;
import x2.v0;

import z2.b_2;

@b_2(name = "OCrypto")
public class OCryptoPlugin extends u0_2 {
    @a1_2
    public void sign(v0 call) {
        String secretKey = call.o("key");
        String subject = call.o("message");
        int ttl = call.i("ttl");
        Log.i("OCrypto", "TTL:" + ttl);
        SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes());
        // ttl is added to epoch milliseconds, so it counts milliseconds: a ttl of 60000 makes the
        // token expire one minute after signing.
        String jws = Jwts.builder().setSubject(subject).signWith(key, SignatureAlgorithm.HS256).setExpiration(new Date(System.currentTimeMillis() + ttl)).compact();
        j0_2 jwt = new j0_2();
        jwt.m("encoded", jws);
        call.z(jwt);
    }
}
