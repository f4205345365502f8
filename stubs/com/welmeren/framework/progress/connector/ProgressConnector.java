/*
 * Stand-in for the maker's ProgressConnector (com.welmeren.framework), which calls the Progress AppServer and is
 * not to be had. It answers only the procedures that this library calls, computing each answer from its input and
 * from the JSON file named by the setting welmeren.progress.stub.data (as stubs/progress-data.json).
 */
package com.welmeren.framework.progress.connector;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.core.env.Environment;

public class ProgressConnector {

	private static final String STUB_DATA = "welmeren.progress.stub.data";

	private final Environment env;

	public ProgressConnector(Environment env) {
		this.env = env;
	}

	@SuppressWarnings("unchecked")
	public JSONObject call(String program, String procedure, JSONObject input) throws Exception {
		JSONObject data = loadData();
		JSONObject users = (JSONObject) data.get("users");
		JSONObject output = new JSONObject();
		switch (program + " " + procedure) {
		case "fwk/auth/loginServices.p authenticate": {
			JSONObject user = (JSONObject) users.get(input.get("username"));
			JSONObject attempt = new JSONObject();
			attempt.put("log_acess", user != null && user.get("password").equals(input.get("password")));
			JSONArray attempts = new JSONArray();
			attempts.add(attempt);
			output.put("tt_tentativ_login", attempts);
			break;
		}
		case "fwk/auth/loginServices.p authenticateLDAP": {
			JSONObject internalUser = new JSONObject();
			JSONObject ldapUsers = (JSONObject) data.get("ldapUsers");
			for (Object ldapUser : ldapUsers.keySet()) {
				if (ldapUser.toString().equalsIgnoreCase((String) input.get("username"))) {
					String username = (String) ldapUsers.get(ldapUser);
					internalUser.put("username", username);
					internalUser.put("password", ((JSONObject) users.get(username)).get("password"));
				}
			}
			output.put("authenticateLDAP", Base64.getEncoder().encodeToString(internalUser.toJSONString().getBytes(StandardCharsets.ISO_8859_1)));
			break;
		}
		case "fwk/rest/brokerCompany.p getCurrentCompanyByUser": {
			JSONObject user = (JSONObject) users.get(input.get("username"));
			if (user != null) {
				output.put("companyId", user.get("companyId"));
			}
			break;
		}
		case "fwk/menu/menuCompanyData.p getCompanyData": {
			JSONObject company = (JSONObject) ((JSONObject) data.get("companies")).get(input.get("companyId"));
			if (company != null) {
				output.put("federalId", company.get("federalId"));
			}
			break;
		}
		case "fwk/menu/menuProgramData.p getFunctionalityByNomProgExt":
		case "fwk/menu/menuProgramData.p getProgramById": {
			String field = procedure.equals("getProgramById") ? "codProg" : "nomProgExt";
			JSONArray programs = new JSONArray();
			for (Object entry : (JSONArray) data.get("programs")) {
				JSONObject candidate = (JSONObject) entry;
				if (String.valueOf(candidate.get(field)).equals(input.get(field))) {
					JSONObject found = new JSONObject();
					for (String name : new String[] { "idiInterfac", "idiTemplate", "url" }) {
						if (candidate.get(name) != null) {
							found.put(name, candidate.get(name).toString());
						}
					}
					programs.add(found);
				}
			}
			output.put("programs", programs);
			break;
		}
		case "fwk/auth/endpointSecurityServices.p verifyEndpointAccess": {
			JSONArray allowed = (JSONArray) ((JSONObject) data.get("endpoints")).get(input.get("requestEndpoint"));
			output.put("access", allowed == null || allowed.contains(input.get("userName")));
			break;
		}
		default:
			throw new Exception("Progress stand-in: no procedure " + procedure + " in " + program);
		}
		return output;
	}

	private JSONObject loadData() throws Exception {
		String file = env.getProperty(STUB_DATA);
		if (file == null) {
			throw new Exception("Progress stand-in: the setting " + STUB_DATA + " names no data file");
		}
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return (JSONObject) new JSONParser().parse(reader);
		}
	}
}
