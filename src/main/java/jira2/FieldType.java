package jira2;

/**
 * How a dynamic JIRA field takes its value in the create-issue payload: a single option, several
 * options, an array of option ids, free text or a number. JiraFieldsCache picks it from the
 * createmeta schema type and the allowed values.
 */
public enum FieldType {
    SELECT,
    MULTI_SELECT,
    ARRAY,
    TEXT,
    NUMBER
}
