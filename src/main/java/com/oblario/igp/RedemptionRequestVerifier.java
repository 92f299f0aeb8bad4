/*
 * Checks a redemption message in two separate ways: verifyNonce parses the JSON and compares its
 * "Nonce" integer with the value passed to the constructor, while verifySignature checks a Base64
 * RSA signature over the raw message text against the key in GameSettings. Each logs and returns
 * false when JSON parsing or a caught crypto step fails. verifySignature uses no instance state,
 * so the two checks can be called in either order.
 */
package com.oblario.igp;

import android.util.Base64;
import android.util.Log;

import com.oblario.example.GameSettings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RedemptionRequestVerifier {
	
	private static final String TAG = "RedemptionRequestVerifier";
	/**
	 * The constructor overwrites this default; it is the value the message must carry, e.g. a
	 * verifier built with 42 accepts {"Nonce":42} and rejects {"Nonce":7}.
	 */
	private int _nonce = 0;
	public RedemptionRequestVerifier( int nonce )
	{
		_nonce = nonce;
	}
	
	public int getNonce()
	{
		return _nonce;
	}
	
	// Returns true if the nonce in the json message is the same as the nonce that is stored
	public boolean verifyNonce( String json )
	{
		boolean valid = false;
		JSONObject obj = safeParseJson(json);
		if (obj != null) 
		{
			try {
				// getInt throws when the key is absent or cannot be converted to an int, which
				// leaves valid false.
				int nonce = obj.getInt("Nonce");
				valid = (nonce == _nonce);
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse JSON: " + json);
			}			
		}
		return valid;
	}
	
	// Returns the result of verifying the server RSA signature using the public signature key.
	public boolean verifySignature( String json, String b64Signature )
	{
		boolean valid = false;
		// A null signature skips verification and yields false.
		if( b64Signature != null )
		{
			try {
			    final int serviceKeyConfigFlags = 0;
			    final byte[] decodedPublicKey = Base64.decode(GameSettings.PUBLIC_SIGNATURE_KEY, serviceKeyConfigFlags );

			    // Generate the public key.
			    KeyFactory keyfactory = KeyFactory.getInstance("RSA");
			    PublicKey publicKey =
			        keyfactory.generatePublic(new X509EncodedKeySpec(decodedPublicKey));
	
			    // Verify the signature.
			    final int signatureConfigFlags = Base64.DEFAULT;
			    Signature signature = Signature.getInstance("SHA1withRSA");
			    signature.initVerify(publicKey);       
			    // The signature covers the exact bytes of the JSON string, so any change in
			    // spacing or key order makes verify return false.
			    signature.update(json.getBytes("ASCII") );
	
			    byte[] signatureBytes = Base64.decode(b64Signature, signatureConfigFlags);
			    valid = signature.verify(signatureBytes);
	
			} catch (InvalidKeyException e) {
			    Log.e(TAG, "Invalid key: " + e);
			} catch (NoSuchAlgorithmException e) {
			    Log.e(TAG, "No such algorithm");
			} catch (InvalidKeySpecException e) {
			    Log.e(TAG, "Invalid key spec: " + e);
			} catch (SignatureException e) {
			    Log.e(TAG, "Signature failure: " + e);
			} catch (UnsupportedEncodingException e) {
			    Log.e(TAG, "Unsupported encoding: " + e);
			}
		}
		return valid;
	}
	
    private static JSONObject safeParseJson(String input) {
        try {
            JSONTokener tokener = new JSONTokener(input);
            Object value = tokener.nextValue();
            // Top-level arrays, strings or numbers are rejected, so callers can treat any non-null
            // result as an object.
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            // value is not a JSON object
            Log.e(TAG, "Failed to parse JSON: " + input);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON: " + input);
        }
        return null;
    }
}
