/*
 * Holds one user who can be assigned to an issue, as an immutable record of account id, display
 * name and optional email. Values come in through the checking constructor or copy, and both
 * reject a null id or name. The masked constructor and copy$default use a bit mask to fill in
 * omitted arguments. Equality and hashing use all three fields, and getDisplayNameWithEmail builds
 * a label from the name and email.
 */
package jira2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * User that can be assigned to JIRA issues.
 */
public final class AssignableUser
{
	@NotNull
	public final String accountId;
	@NotNull
	public final String displayName;
	@Nullable
	public final String emailAddress;

	/**
	 * Throws through checkNotNullParameter before any field is set if accountId or displayName is
	 * null; a null email is stored as given.
	 */
	public AssignableUser(@NotNull String accountId, @NotNull String displayName,
	                      @Nullable String emailAddress)
	{
		Intrinsics.checkNotNullParameter(accountId, "accountId");
		Intrinsics.checkNotNullParameter(displayName, "displayName");
		this.accountId = accountId;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
	}

	/**
	 * Bit 4 of mask marks the email as omitted, so it becomes null whatever was passed; for
	 * example, mask 4 gives a user without email. The marker argument is not read.
	 */
	public AssignableUser(String accountId, String displayName, String emailAddress, int mask, DefaultConstructorMarker marker)
	{
		this(accountId, displayName, (mask & 4) != 0 ? null : emailAddress);
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static AssignableUser copy$default(AssignableUser user, String accountId, String displayName,
	                                          String emailAddress, int mask, Object marker)
	{
		// Example: mask 2 keeps the current displayName and takes the passed accountId and
		// emailAddress; mask 0 replaces all three.
		return user.copy((mask & 1) != 0 ? user.accountId : accountId,
		                 (mask & 2) != 0 ? user.displayName : displayName,
		                 (mask & 4) != 0 ? user.emailAddress : emailAddress);
	}

	@NotNull
	public final String getAccountId()
	{
		return this.accountId;
	}

	@NotNull
	public final String getDisplayName()
	{
		return this.displayName;
	}

	@Nullable
	public final String getEmailAddress()
	{
		return this.emailAddress;
	}

	@NotNull
	public final AssignableUser copy(@NotNull String accountId,
	                                 @NotNull String displayName,
	                                 @Nullable String emailAddress)
	{
		Intrinsics.checkNotNullParameter(accountId, "accountId");
		Intrinsics.checkNotNullParameter(displayName, "displayName");
		return new AssignableUser(accountId, displayName, emailAddress);
	}

	@NotNull
	public final String component1()
	{
		return this.accountId;
	}

	@NotNull
	public final String component2()
	{
		return this.displayName;
	}

	@Nullable
	public final String component3()
	{
		return this.emailAddress;
	}

	@NotNull
	public final String getDisplayNameWithEmail()
	{
		// Returns the bare display name when the email is null, empty or only whitespace;
		// otherwise it appends the email in parentheses after a space, so name QA with email m
		// gives QA (m).
		return this.emailAddress != null && !StringsKt.isBlank(this.emailAddress) ? this.displayName + " (" + this.emailAddress + ")" : this.displayName;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof AssignableUser))
			return false;
		AssignableUser user = (AssignableUser)other;
		if(!Intrinsics.areEqual(this.accountId, user.accountId))
			return false;
		if(!Intrinsics.areEqual(this.displayName, user.displayName))
			return false;
		return Intrinsics.areEqual(this.emailAddress, user.emailAddress);
	}

	@Override
	public int hashCode()
	{
		// Mixes the fields in declaration order with factor 31 and counts a null email as 0, so
		// instances that are equal under equals get the same hash.
		int result = this.accountId.hashCode();
		result = result * 31 + this.displayName.hashCode();
		result = result * 31 + (this.emailAddress == null ? 0 : this.emailAddress.hashCode());
		return result;
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JiraAssignableUser(accountId=" + this.accountId + ", displayName=" + this.displayName + ", emailAddress=" + this.emailAddress + ")";
	}
}
