/*
 * Holds the SearchIssue results of a search as a list that must be non-null but may be empty.
 * Equality and hashing follow the list's element-by-element rules, so order matters.
 */
package jira2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SearchResponse
{
	@NotNull
	public final List<SearchIssue> issues;

	/**
	 * Throws before assignment when the list is null.
	 */
	public SearchResponse(@NotNull List<SearchIssue> issues)
	{
		Intrinsics.checkNotNullParameter(issues, "issues");
		this.issues = issues;
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static SearchResponse copy$default(SearchResponse response, List issues, int mask, Object marker)
	{
		// Mask bit 1 keeps the current list, and mask 0 takes the passed one.
		return response.copy((mask & 1) != 0 ? response.issues : issues);
	}

	@NotNull
	public final List<SearchIssue> getIssues()
	{
		return this.issues;
	}

	@NotNull
	public final SearchResponse copy(@NotNull List<SearchIssue> issues)
	{
		Intrinsics.checkNotNullParameter(issues, "issues");
		return new SearchResponse(issues);
	}

	@NotNull
	public final List<SearchIssue> component1()
	{
		return this.issues;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof SearchResponse))
			return false;
		SearchResponse searchResponse = (SearchResponse)other;
		if(!Intrinsics.areEqual(this.issues, searchResponse.issues))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Under the List contract an empty result list hashes to 1, and equal lists in the same
		// order hash alike.
		return this.issues.hashCode();
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRASearchResponse(issues=" + this.issues + ")";
	}
}
