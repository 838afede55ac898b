/*
 * Holds a user record with account id, optional email and display name, in that order. This order
 * differs from AssignableUser and Assignee, so component2 here is the email, not the display name.
 * The constructor and copy reject a null id or name, and equals and hashCode cover all three
 * fields.
 */
package jira2;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UserResponse
{
	@NotNull
	public final String accountId;
	@Nullable
	public final String emailAddress;
	@NotNull
	public final String displayName;

	/**
	 * Arguments run id, email, name; passing them in the AssignableUser order swaps email and
	 * name, and the only failure comes when the email is null and so fails the name check.
	 */
	public UserResponse(@NotNull String accountId, @Nullable String emailAddress,
	                    @NotNull String displayName)
	{
		Intrinsics.checkNotNullParameter(accountId, "accountId");
		Intrinsics.checkNotNullParameter(displayName, "displayName");
		this.accountId = accountId;
		this.emailAddress = emailAddress;
		this.displayName = displayName;
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static UserResponse copy$default(UserResponse response, String accountId, String emailAddress,
	                                        String displayName, int mask, Object marker)
	{
		// Bit 2 keeps the email and bit 4 keeps the name; for example, mask 6 keeps both and takes
		// only a new account id.
		return response.copy((mask & 1) != 0 ? response.accountId : accountId,
		                     (mask & 2) != 0 ? response.emailAddress : emailAddress,
		                     (mask & 4) != 0 ? response.displayName : displayName);
	}

	@NotNull
	public final String getAccountId()
	{
		return this.accountId;
	}

	@Nullable
	public final String getEmailAddress()
	{
		return this.emailAddress;
	}

	@NotNull
	public final String getDisplayName()
	{
		return this.displayName;
	}

	@NotNull
	public final UserResponse copy(@NotNull String accountId,
	                               @Nullable String emailAddress,
	                               @NotNull String displayName)
	{
		Intrinsics.checkNotNullParameter(accountId, "accountId");
		Intrinsics.checkNotNullParameter(displayName, "displayName");
		return new UserResponse(accountId, emailAddress, displayName);
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof UserResponse))
			return false;
		UserResponse userResponse = (UserResponse)other;
		if(!Intrinsics.areEqual(this.accountId, userResponse.accountId))
			return false;
		if(!Intrinsics.areEqual(this.emailAddress, userResponse.emailAddress))
			return false;
		if(!Intrinsics.areEqual(this.displayName, userResponse.displayName))
			return false;
		return true;
	}

	@NotNull
	public final String component1()
	{
		return this.accountId;
	}

	@NotNull
	public final String component3()
	{
		return this.displayName;
	}

	@Nullable
	public final String component2()
	{
		return this.emailAddress;
	}

	@Override
	public int hashCode()
	{
		int result = this.accountId.hashCode();
		// The email is mixed in second, following the field order, and a null email counts as 0.
		result = result * 31 + (this.emailAddress == null ? 0 : this.emailAddress.hashCode());
		result = result * 31 + this.displayName.hashCode();
		return result;
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRAUserResponse(accountId=" + this.accountId + ", emailAddress=" + this.emailAddress + ", displayName=" + this.displayName + ")";
	}
}
