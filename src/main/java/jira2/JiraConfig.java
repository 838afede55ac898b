/*
 * Holds the connection settings for a JIRA site: base address, project key, and an optional email
 * and API token. It derives the REST base addresses from the base address and builds an HTTP Basic
 * authorization value from the email and token. isConfigured reports whether all four values are
 * non-blank. Several accessors return the same fields under other names, and equals and hashCode
 * cover all four fields.
 */
package jira2;

import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JiraConfig
{
	@NotNull
	public final String baseURL;
	@NotNull
	public final String projectKey;
	@Nullable
	public final String email;
	@Nullable
	public final String apiToken;

	/**
	 * Only baseURL and projectKey are null-checked; email and token may be null, which
	 * isConfigured reports as not configured.
	 */
	public JiraConfig(@NotNull String baseURL,
	                  @NotNull String projectKey, @Nullable String email,
	                  @Nullable String apiToken)
	{
		Intrinsics.checkNotNullParameter(baseURL, "baseURL");
		Intrinsics.checkNotNullParameter(projectKey, "projectKey");
		this.baseURL = baseURL;
		this.projectKey = projectKey;
		this.email = email;
		this.apiToken = apiToken;
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static JiraConfig copy$default(JiraConfig config, String baseURL, String projectKey, String email,
	                                      String apiToken, int mask, Object marker)
	{
		// Bit 8 keeps the current token; for example, mask 12 keeps the email and token and takes
		// the new address and project key.
		return config.copy((mask & 1) != 0 ? config.baseURL : baseURL, (mask & 2) != 0 ? config.projectKey : projectKey,
		                   (mask & 4) != 0 ? config.email : email, (mask & 8) != 0 ? config.apiToken : apiToken);
	}

	@NotNull
	public final String getBaseURL()
	{
		return this.baseURL;
	}

	@NotNull
	public final String getProjectKey()
	{
		return this.projectKey;
	}

	@Nullable
	public final String getEmail()
	{
		return this.email;
	}

	@Nullable
	public final String getApiToken()
	{
		return this.apiToken;
	}

	@NotNull
	public final JiraConfig copy(@NotNull String baseURL,
	                             @NotNull String projectKey,
	                             @Nullable String email,
	                             @Nullable String apiToken)
	{
		Intrinsics.checkNotNullParameter(baseURL, "baseURL");
		Intrinsics.checkNotNullParameter(projectKey, "projectKey");
		return new JiraConfig(baseURL, projectKey, email, apiToken);
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof JiraConfig))
			return false;
		JiraConfig jiraConfig = (JiraConfig)other;
		if(!Intrinsics.areEqual(this.baseURL, jiraConfig.baseURL))
			return false;
		if(!Intrinsics.areEqual(this.projectKey, jiraConfig.projectKey))
			return false;
		if(!Intrinsics.areEqual(this.email, jiraConfig.email))
			return false;
		if(!Intrinsics.areEqual(this.apiToken, jiraConfig.apiToken))
			return false;
		return true;
	}

	@NotNull
	public final String getAgileApiUrl()
	{
		// Adds a slash only when baseURL lacks one, so both host and host/ give
		// host/rest/agile/1.0/; the check is case-sensitive but only compares a slash.
		return StringsKt.endsWith(this.baseURL, "/", false) ? this.baseURL + "rest/agile/1.0/" : this.baseURL + "/rest/agile/1.0/";
	}

	@NotNull
	public final String getApiUrl()
	{
		// Uses the same joining rule for the version 3 REST path, so host gives host/rest/api/3/.
		return StringsKt.endsWith(this.baseURL, "/", false) ? this.baseURL + "rest/api/3/" : this.baseURL + "/rest/api/3/";
	}

	@Override
	public int hashCode()
	{
		int result = this.baseURL.hashCode();
		result = result * 31 + this.projectKey.hashCode();
		result = result * 31 + (this.email == null ? 0 : this.email.hashCode());
		result = result * 31 + (this.apiToken == null ? 0 : this.apiToken.hashCode());
		return result;
	}

	@Nullable
	public final String getApiTokenOrNull()
	{
		return this.apiToken;
	}

	@NotNull
	public final String getBaseURLValue()
	{
		return this.baseURL;
	}

	@NotNull
	public final String getBasicAuthHeader()
	{
		// Joins the email and token with a colon and encodes the UTF-8 bytes as Base64 after the
		// word Basic. String concatenation writes a null email or token as the text null, so the
		// header carries the stored credentials only when isConfigured holds.
		byte[] bytes = (this.email + ":" + this.apiToken).getBytes(Charsets.UTF_8);
		Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
		return "Basic " + Base64.encodeToString(bytes, 2);
	}

	@Nullable
	public final String getEmailOrNull()
	{
		return this.email;
	}

	@NotNull
	public final String getProjectKeyValue()
	{
		return this.projectKey;
	}

	public final boolean isConfigured()
	{
		// Blank means empty or whitespace only; all four values must be non-null and non-blank for
		// this to return true.
		if(StringsKt.isBlank(this.baseURL) || StringsKt.isBlank(this.projectKey))
			return false;
		if(this.email == null || StringsKt.isBlank(this.email))
			return false;
		return this.apiToken != null && !StringsKt.isBlank(this.apiToken);
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRAConfig(baseURL=" + this.baseURL + ", projectKey=" + this.projectKey + ", email=" + this.email + ", apiToken=" + this.apiToken + ")";
	}
}
