/*
 * Wraps the summary text of an issue found by a search, as a one-field immutable value whose
 * equality, hash and text form depend on that summary alone.
 */
package jira2;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SearchIssueFields
{
	@NotNull
	public final String summary;

	/**
	 * Rejects a null summary, but an empty summary is accepted.
	 */
	public SearchIssueFields(@NotNull String summary)
	{
		Intrinsics.checkNotNullParameter(summary, "summary");
		this.summary = summary;
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static SearchIssueFields copy$default(SearchIssueFields fields, String summary, int mask, Object marker)
	{
		// Mask bit 1 keeps the current summary, so copy$default with mask 1 returns an equal copy.
		return fields.copy((mask & 1) != 0 ? fields.summary : summary);
	}

	@NotNull
	public final String getSummary()
	{
		return this.summary;
	}

	@NotNull
	public final SearchIssueFields copy(@NotNull String summary)
	{
		Intrinsics.checkNotNullParameter(summary, "summary");
		return new SearchIssueFields(summary);
	}

	@NotNull
	public final String component1()
	{
		return this.summary;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof SearchIssueFields))
			return false;
		SearchIssueFields searchIssueFields = (SearchIssueFields)other;
		if(!Intrinsics.areEqual(this.summary, searchIssueFields.summary))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Using the summary's hash directly keeps hashCode consistent with equals, which compares
		// only the summary.
		return this.summary.hashCode();
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRASearchIssueFields(summary=" + this.summary + ")";
	}
}
