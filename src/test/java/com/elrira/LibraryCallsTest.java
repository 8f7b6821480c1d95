/*
 * Calls the JWT claims parser and the scoped provider wrapper directly. Claims are parsed from
 * unsigned tokens built here and must survive a print-and-parse round trip. The wrapper must call
 * its factory only once and must not wrap itself a second time.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

import auth.jwt.JwtClaims;
import inject.scoped.DoubleCheck;

/** The JWT claims and the scoped provider as the tree calls them. */
public class LibraryCallsTest extends AppTestBase {

    /**
     * Joins URL-safe, unpadded Base64 of an alg none header and of the claims with dots, leaving
     * an empty signature after the last dot.
     */
    private static String jwt(String claims) {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        return url.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Test
    public void jwtClaimsParseAndRoundTrip() throws Exception {
        JwtClaims claims = JwtClaims.parse(jwt("{\"iss\":\"https://connect.stripe.com\",\"sub\":\"acct_1\","
                + "\"aud\":[\"app\",\"backend\"],\"exp\":1700000000,\"iat\":1690000000,\"jti\":\"j1\",\"scope\":\"read_write\"}"));
        // The numeric exp is in seconds and comes back as a Date in milliseconds: 1700000000 ×
        // 1000.
        assertEquals(new Date(1_700_000_000_000L), claims.claims.get("exp"));
        assertEquals(List.of("app", "backend"), claims.getStringListClaim("aud"));
        assertEquals("read_write", claims.claims.get("scope"));
        assertEquals(claims, JwtClaims.parse(jwt(claims.toString())));

        // A single-string audience still reads as a one-element list, while reading the string
        // scope as a list throws.
        JwtClaims single = JwtClaims.parse(jwt("{\"aud\":\"app\",\"nbf\":1690000000}"));
        assertEquals(List.of("app"), single.getStringListClaim("aud"));
        assertEquals(single, JwtClaims.parse(jwt(single.toString())));
        assertThrows(ParseException.class, () -> claims.getStringListClaim("scope"));
    }

    @Test
    public void doubleCheckCallsItsFactoryOnce() {
        AtomicInteger calls = new AtomicInteger();
        // The factory returns a new array on each call, so assertSame can tell a cached value from
        // a second call.
        Provider<Object> lazy = DoubleCheck.wrap((Provider<Object>) () -> new Object[]{calls.incrementAndGet()});
        Object first = lazy.get();
        assertSame(first, lazy.get());
        assertEquals(1, calls.get());
        assertSame(lazy, DoubleCheck.wrap(lazy));
    }
}
