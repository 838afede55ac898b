/*
 * Carries the issue types offered for creation together with an optional default bug type. The
 * list must be non-null but may be empty, and nothing here checks that the default appears in the
 * list. copy and copy$default build new instances, while equals and hashCode cover both fields.
 */
package jira2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Issue types and the default bug issue type.
 */
public final class CreateMetaResult
{
	@NotNull
	public final List<IssueType> issueTypes;
	@Nullable
	public final IssueType defaultBugIssueType;

	/**
	 * Only the list is null-checked; a null default bug type means no default was chosen.
	 */
	public CreateMetaResult(@NotNull List<IssueType> issueTypes,
	                        @Nullable IssueType defaultBugIssueType)
	{
		Intrinsics.checkNotNullParameter(issueTypes, "issueTypes");
		this.issueTypes = issueTypes;
		this.defaultBugIssueType = defaultBugIssueType;
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static CreateMetaResult copy$default(CreateMetaResult result, List issueTypes, IssueType defaultBugIssueType,
	                                            int mask, Object marker)
	{
		// Example: mask 1 keeps the current list and takes the given default type; mask 3 returns
		// an equal copy.
		return result.copy((mask & 1) != 0 ? result.issueTypes : issueTypes,
		                   (mask & 2) != 0 ? result.defaultBugIssueType : defaultBugIssueType);
	}

	@NotNull
	public final List<IssueType> getIssueTypes()
	{
		return this.issueTypes;
	}

	@Nullable
	public final IssueType getDefaultBugIssueType()
	{
		return this.defaultBugIssueType;
	}

	@NotNull
	public final CreateMetaResult copy(@NotNull List<IssueType> issueTypes,
	                                   @Nullable IssueType defaultBugIssueType)
	{
		Intrinsics.checkNotNullParameter(issueTypes, "issueTypes");
		return new CreateMetaResult(issueTypes, defaultBugIssueType);
	}

	@Nullable
	public final IssueType component2()
	{
		return this.defaultBugIssueType;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof CreateMetaResult))
			return false;
		CreateMetaResult that = (CreateMetaResult)other;
		// List equality compares elements pairwise in order, so the same types listed in a
		// different order are not equal.
		if(!Intrinsics.areEqual(this.issueTypes, that.issueTypes))
			return false;
		if(!Intrinsics.areEqual(this.defaultBugIssueType, that.defaultBugIssueType))
			return false;
		return true;
	}

	@NotNull
	public final List<IssueType> component1()
	{
		return this.issueTypes;
	}

	@Override
	public int hashCode()
	{
		int result = this.issueTypes.hashCode();
		// The list hash is multiplied by 31 and a missing default adds 0.
		result = result * 31 + (this.defaultBugIssueType == null ? 0 : this.defaultBugIssueType.hashCode());
		return result;
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRACreateMetaResult(issueTypes=" + this.issueTypes + ", defaultBugIssueType=" + this.defaultBugIssueType + ")";
	}
}
