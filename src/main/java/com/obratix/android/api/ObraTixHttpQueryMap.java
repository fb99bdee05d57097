/*
 * A key-sorted map of query parameters that signs itself and writes itself into a Uri. Keys and
 * values are cast to String. getSignedQuery joins the entries in key order as lower-cased
 * key=encoded-value pairs, then hashes that text followed by the private key with MD5 as
 * lower-case hex. appendToUri adds each entry and the sign, then re-encodes the query so its
 * escaping matches the signed text.
 */
package com.obratix.android.api;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ObraTixHttpQueryMap extends TreeMap {

    private static final long serialVersionUID = 1571914964755678685L;

    /**
     * Moves the encoded text toward RFC 3986 form: "+" becomes %20, the characters * ! ( ) ' are
     * escaped, and %7E turns back into ~. For example "a+b*" becomes "a%20b%2A".
     */
    private static String encodeSpecialChars(String s) {
        return s.replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("!", "%21")
                .replace("(", "%28").replace(")", "%29").replace("'", "%27");
    }

    public void appendToUri(Uri.Builder builder, String privateKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        SignedQuery preSign = getSignedQuery(privateKey);
        Iterator<Map.Entry> iter = this.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            String key = (String) entry.getKey();
            // Keys are added with their original case, while the signed text lower-cases them. The
            // sign parameter is added last.
            builder.appendQueryParameter(key, (String) entry.getValue());
        }
        
        builder.appendQueryParameter("sign", preSign.sign);
        
        // 把查询串中的特殊字符替换成与签名串相同的编码形式
        String escapedQuery = builder.build().getEncodedQuery();
        escapedQuery = ObraTixHttpQueryMap.encodeSpecialChars(escapedQuery);
        Log.e("", "escaped query " + escapedQuery);
        // encodedQuery sets the query as given, without encoding it a second time.
        builder.encodedQuery(escapedQuery);
    }

    public SignedQuery getSignedQuery(String privateKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        SignedQuery preSign = new SignedQuery();
        StringBuilder params = new StringBuilder();
        Iterator<Map.Entry> iter = this.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            String key = (String) entry.getKey();
            String value = URLEncoder.encode((String) entry.getValue(), "UTF-8");
            value = ObraTixHttpQueryMap.encodeSpecialChars(value);
            params.append(key.toLowerCase(Locale.US));
            params.append("=");
            params.append(value);
            params.append("&");
        }
        
        int end = params.length();
        if ( end > 0 ) {
            // Drops the trailing "&". An empty map gives an empty query.
            params.deleteCharAt(end - 1); //remove last &
        }
        
        preSign.query = params.toString();
        Log.e("", "signed  query " + preSign.query);
        
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(preSign.query.getBytes("UTF-8"));
        // The key is hashed right after the query with no separator, just as if it were appended
        // to it.
        md.update(privateKey.getBytes("UTF-8"));
        StringBuffer sb = new StringBuffer();
        byte[] array = md.digest();
        int number = 0;
        for (byte b : array) {
            number = (b & 0xFF);

            // Pads each byte to two hex digits, for example 0x0A gives "0a", so the 16-byte digest
            // becomes 32 characters.
            if (number < 16) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(number)); // byte to hex
        }

        preSign.sign = sb.toString().toLowerCase(Locale.US);
        return preSign;
    }
}
