/*
 * Orders the log levels; moving a constant changes which messages pass the level check.
 */
package com.tordenix.rum.logger;

/** Log levels, least severe first: Logger compares their ordinals. */
public enum LoggerLevelEnum {
    ALIBABACLOUD_RUM_LEVEL_VERBOSE,
    ALIBABACLOUD_RUM_LEVEL_DEBUG,
    ALIBABACLOUD_RUM_LEVEL_INFO,
    ALIBABACLOUD_RUM_LEVEL_WARNING,
    ALIBABACLOUD_RUM_LEVEL_ERROR,
    ALIBABACLOUD_RUM_LEVEL_ASSERT
}
