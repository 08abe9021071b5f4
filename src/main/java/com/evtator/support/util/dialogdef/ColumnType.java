package com.evtator.support.util.dialogdef;

/**
 * XML values match case-insensitively, with '-' standing for '_', for example "longtext" or
 * "bool".
 */
public enum ColumnType
{
    TEXT,
    IMAGE,
    ICON,
    HTML, DATE, NUMBER,
    /** like text, but may wrap on multiple lines */
    LONGTEXT, BOOL,
    COLOR,
    TEXTAREA,
    MULTILINE,
}
