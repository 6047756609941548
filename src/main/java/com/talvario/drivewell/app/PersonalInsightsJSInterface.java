package com.talvario.drivewell.app;

/**
 * The object the personal insights page sees as "JSInterface". The page gets its data from the
 * globals PersonalInsightsAdapter sets, so nothing is exposed to it yet.
 */
public class PersonalInsightsJSInterface {
}
