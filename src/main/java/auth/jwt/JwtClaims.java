/*
 * Holds a JWT claims set as an insertion-ordered map and converts it from and to JSON. parse
 * decodes the JSON through JwtHelper and normalises the registered claims: exp, nbf and iat become
 * Dates built from seconds, a string aud is wrapped in a list, and other keys are copied as they
 * are. toString reverses this, writing Dates back as seconds and collapsing a single-entry aud to
 * a plain string.
 */
package auth.jwt;

import app.data.json.util.JwtHelper;
import app.lib.util.text.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;

public final class JwtClaims implements Serializable {

	static {
		// reserved claim names; the resulting set is not stored
		Set<String> names = new HashSet<>();
		names.add("iss");
		names.add("sub");
		names.add("aud");
		names.add("exp");
		names.add("nbf");
		names.add("iat");
		names.add("jti");
		Collections.unmodifiableSet(names);
	}

	public final Map<String,Object> claims;

	public JwtClaims(Map<String,Object> claims) {
		// Copies the given map into a new LinkedHashMap, so later changes to the caller's map do
		// not show here and entry order is kept; a null argument makes putAll throw
		// NullPointerException.
		this.claims = new LinkedHashMap<>();
		this.claims.putAll(claims);
	}

	public static JwtClaims parse(String plainTextJWT) {
		JsonObject jsonObject = JwtHelper.decodeJson(plainTextJWT);
		Map<String,Object> claims = new LinkedHashMap<>();

		for(String key : jsonObject.keySet()) {
			if (key.equals("iss")) {
				claims.put("iss", JwtHelper.getString(jsonObject, "iss"));
			} else if (key.equals("sub")) {
				claims.put("sub", JwtHelper.getString(jsonObject, "sub"));
			} else if (key.equals("aud")) {
				// A string aud such as "api" is stored as ["api"], a JSON array goes through
				// getStringList, a null is stored as null, and an aud of any other type is
				// dropped.
				Object audValue = jsonObject.get("aud");
				if (audValue instanceof String) {
					List<String> audList = new ArrayList<>();
					audList.add(JwtHelper.getString(jsonObject, "aud"));
					claims.put("aud", audList);
				} else if (audValue instanceof List) {
					claims.put("aud", JwtHelper.getStringList(jsonObject, "aud"));
				} else if (audValue == null) {
					claims.put("aud", null);
				}
			} else if (key.equals("exp")) {
				// Seconds are multiplied by 1000 for Date's milliseconds, e.g. 60 becomes 60000.
				claims.put("exp", new Date(JwtHelper.getLong(jsonObject, "exp") * 1000L));
			} else if (key.equals("nbf")) {
				claims.put("nbf", new Date(JwtHelper.getLong(jsonObject, "nbf") * 1000L));
			} else if (key.equals("iat")) {
				claims.put("iat", new Date(JwtHelper.getLong(jsonObject, "iat") * 1000L));
			} else if (key.equals("jti")) {
				claims.put("jti", JwtHelper.getString(jsonObject, "jti"));
			} else {
				claims.put(key, jsonObject.get(key));
			}
		}
		return new JwtClaims(claims);
	}

	public List<String> getStringListClaim(String name) throws ParseException {
		String[] list = null;
		// Returns null when the claim is absent or null; a non-list value or any non-string
		// element raises ParseException with offset 0.
		if (claims.get(name) != null) {
			List<?> valList;
			try {
				valList = (List<?>)claims.get(name);
			} catch (ClassCastException e) {
				throw new ParseException(StringUtils.concat("The \"", name, "\" claim is not a list / JSON array"), 0);
			}
			list = new String[valList.size()];
			for (int i = 0; i < list.length; i++) {
				try {
					list[i] = (String)valList.get(i);
				} catch (ClassCastException e) {
					throw new ParseException(StringUtils.concat("The \"", name, "\" claim is not a list / JSON array of strings"), 0);
				}
			}
		}

		if (list == null) {
			return null;
		}
		return Collections.unmodifiableList(Arrays.asList(list));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof JwtClaims)) {
			return false;
		}
		JwtClaims jwtClaims = (JwtClaims) o;
		return Objects.equals(claims, jwtClaims.claims);
	}

	public int hashCode() {
		return Objects.hash(claims);
	}

	public String toString() {
		JsonObject obj = new JsonObject();

		for(Map.Entry<String,Object> e : claims.entrySet()) {
			// Dates are written back as whole seconds, dropping milliseconds, e.g. 1500 ms becomes
			// 1.
			if (e.getValue() instanceof Date) {
				Date date = (Date)e.getValue();
				obj.put(e.getKey(), date.getTime() / 1000L);
			} else if ("aud".equals(e.getKey())) {
				Object audObj = claims.get("aud");
				List<String> audList = null;
				// After parse, aud is a list, but a map passed straight to the constructor may
				// hold a plain string, which is handled here.
				if (audObj instanceof String) {
					audList = Collections.singletonList((String)audObj);
				} else {
					try {
						List<String> claim = getStringListClaim("aud");
						if (claim != null) {
							audList = Collections.unmodifiableList(claim);
						} else {
							audList = Collections.emptyList();
						}
					} catch (ParseException ignored) {
						// A null, non-list or non-string aud yields an empty list, and an empty
						// aud is left out of the JSON entirely.
						audList = Collections.emptyList();
					}
				}

				if (audList != null && !audList.isEmpty()) {
					// One audience is written as a bare string and several as a JSON array, the
					// two forms parse accepts.
					if (audList.size() == 1) {
						obj.put("aud", audList.get(0));
					} else {
						JsonArray array = new JsonArray();
						array.addAll(audList);
						obj.put("aud", array);
					}
				}
			} else if (e.getValue() != null) {
				obj.put(e.getKey(), e.getValue());
			}
		}

		return obj.toJson();
	}

}
