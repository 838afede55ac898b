/*
 * Holds the user currently assigned to an issue, as an immutable record of account id, display
 * name and optional email. The checking constructor and copy reject a null id or name. The masked
 * constructor and copy$default resolve omitted arguments from a bit mask, and equals, hashCode and
 * toString cover all three fields.
 */
package jira2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * User that is assigned to a JIRA issue.
 */
public final class Assignee
{
	@NotNull
	public final String accountId;
	@NotNull
	public final String displayName;
	@Nullable
	public final String emailAddress;

	public Assignee(@NotNull String accountId, @NotNull String displayName,
	                @Nullable String emailAddress)
	{
		Intrinsics.checkNotNullParameter(accountId, "accountId");
		Intrinsics.checkNotNullParameter(displayName, "displayName");
		this.accountId = accountId;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
	}

	public Assignee(String accountId, String displayName, String emailAddress, int mask, DefaultConstructorMarker marker)
	{
		// Only bit 4 is read here and it drops the email to null; the id and name are always taken
		// as passed.
		this(accountId, displayName, (mask & 4) != 0 ? null : emailAddress);
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static Assignee copy$default(Assignee assignee, String accountId, String displayName,
	                                    String emailAddress, int mask, Object marker)
	{
		// Example: mask 3 keeps the current id and name and takes only the new email.
		return assignee.copy((mask & 1) != 0 ? assignee.accountId : accountId,
		                     (mask & 2) != 0 ? assignee.displayName : displayName,
		                     (mask & 4) != 0 ? assignee.emailAddress : emailAddress);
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
	public final Assignee copy(@NotNull String accountId,
	                           @NotNull String displayName,
	                           @Nullable String emailAddress)
	{
		Intrinsics.checkNotNullParameter(accountId, "accountId");
		Intrinsics.checkNotNullParameter(displayName, "displayName");
		return new Assignee(accountId, displayName, emailAddress);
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

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		// Because of this type test, an Assignee never equals an AssignableUser, even when every
		// field matches.
		if(!(other instanceof Assignee))
			return false;
		Assignee assignee = (Assignee)other;
		if(!Intrinsics.areEqual(this.accountId, assignee.accountId))
			return false;
		if(!Intrinsics.areEqual(this.displayName, assignee.displayName))
			return false;
		return Intrinsics.areEqual(this.emailAddress, assignee.emailAddress);
	}

	@Override
	public int hashCode()
	{
		int result = this.accountId.hashCode();
		result = result * 31 + this.displayName.hashCode();
		// A null email adds 0, which matches equals treating two null emails as equal.
		result = result * 31 + (this.emailAddress == null ? 0 : this.emailAddress.hashCode());
		return result;
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JiraAssignee(accountId=" + this.accountId + ", displayName=" + this.displayName + ", emailAddress=" + this.emailAddress + ")";
	}
}
