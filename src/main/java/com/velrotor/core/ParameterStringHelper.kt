/*
 * Parses and builds comma-separated key=value parameter strings. Each key or value is either a
 * bare run of ordinary characters or a quoted string using ' or ", with ^ as the escape character.
 * parseParameters reads the input one character at a time through a key/value state machine and
 * collects each finished pair into a map. The encoding functions quote each key and value only as
 * needed and join them in the form the parser reads. Both sides share the character sets and
 * isValidSimpleStringChar to decide which characters force quoting, and errors are passed to
 * Core.errorLog rather than thrown.
 */
package com.velrotor.core

object ParameterStringHelper {

    /**
     * BEFORE_KEY and BEFORE_VALUE wait for a token to start, IN_KEY and IN_VALUE are inside one,
     * AFTER_KEY still needs '=' and AFTER_VALUE still needs ','.
     */
    private enum class State {
        BEFORE_KEY,
        IN_KEY,
        AFTER_KEY,
        BEFORE_VALUE,
        IN_VALUE,
        AFTER_VALUE
    }

    /**
     * NONE means the parser is between tokens; a SIMPLE token is an unquoted run ended by
     * whitespace, '=', ',' or the end of input.
     */
    private enum class StringType {
        NONE,
        SIMPLE,
        SINGLE_QUOTED,
        DOUBLE_QUOTED
    }

    /**
     * None of these may appear in a simple string, so any of them makes isQuotingNecessary return
     * true.
     */
    val reservedCharSet = setOf('\'', '"', '=', ',', '^')

    /**
     * Whitespace is skipped between tokens, ends a simple string and is kept literally inside
     * quotes; a carriage return is not in this set and, as an ISO control char, is rejected
     * outside quotes.
     */
    val whitespaceCharSet = setOf(' ', '\n', '\t')

    private fun charErrorLog(message: String, char: Char, index: Int, input: String) {
        Core.errorLog("Parameter string: $message (char:$char, index:$index, input:'$input')")
    }

    private fun eosErrorLog(message: String, input: String) {
        Core.errorLog("End of parameter string: $message (input:'$input')")
    }

    /**
     * Returns the pairs completed so far: the first structural error logs and returns early,
     * dropping any later pairs, while problems found only at the end of input are logged but the
     * map is still returned; empty input gives an empty map with no log.
     */
    fun parseParameters(parametersString: String): Map<String, String> {
        val parameters = mutableMapOf<String, String>()

        val stringBuffer = StringBuilder(1024)

        var state = State.BEFORE_KEY

        var stringType = StringType.NONE
        var currentKey = ""

        // escapedChar is set by ^ inside quotes and consumed by the next character; the other
        // three flags are requests raised by the character switch and applied after it in the
        // order start, append, stop, so one character can open, fill and close a one-letter token.
        var escapedChar = false
        var appendChar = false
        var startString = false
        var stopString = false

        parametersString.forEachIndexed { index, char ->

            fun errorLog(message: String) = charErrorLog(message, char, index, parametersString)

            // Trace of "k=v": 'k' opens a simple key and is appended; '=' stops it, stores
            // currentKey "k" and moves straight to BEFORE_VALUE; 'v' opens, fills and, being the
            // last index, closes the value, storing k to v and leaving AFTER_VALUE.
            when (char) {
                '^' -> when (stringType) {
                    // Inside quotes, a first ^ only arms the escape and skips the rest of this
                    // iteration; a second ^ is appended as a literal caret.
                    StringType.SINGLE_QUOTED, StringType.DOUBLE_QUOTED -> if (escapedChar) {
                        stringBuffer.append(char)
                        escapedChar = false
                    }
                    else {
                        escapedChar = true
                        return@forEachIndexed
                    }
                    else -> {
                        errorLog("Unexpected char outside quoted string")
                        return parameters
                    }
                }

                '\'' -> when (stringType) {
                    StringType.NONE -> {
                        stringType = StringType.SINGLE_QUOTED
                        startString = true
                    }
                    StringType.SINGLE_QUOTED -> if (escapedChar) {
                        stringBuffer.append(char)
                        escapedChar = false
                    }
                    else {
                        stopString = true
                    }
                    // A double quote is plain content inside single quotes, so it goes through the
                    // append step.
                    StringType.DOUBLE_QUOTED -> appendChar = true
                    StringType.SIMPLE -> {
                        errorLog("Unexpected char in simple string")
                        return parameters
                    }
                }

                '"' -> when (stringType) {
                    StringType.NONE -> {
                        stringType = StringType.DOUBLE_QUOTED
                        startString = true
                    }
                    StringType.DOUBLE_QUOTED -> if (escapedChar) {
                        stringBuffer.append(char)
                        escapedChar = false
                    }
                    else {
                        stopString = true
                    }
                    // A single quote is plain content inside double quotes; after ^ it still
                    // reaches the append step as an escaped quote.
                    StringType.SINGLE_QUOTED -> appendChar = true
                    StringType.SIMPLE -> {
                        errorLog("Unexpected char in simple string")
                        return parameters
                    }
                }

                ',' -> when (stringType) {
                    // Outside a token, a comma is valid only after a value that ended with a quote
                    // or whitespace.
                    StringType.NONE -> if (state == State.AFTER_VALUE) {
                        state = State.BEFORE_KEY
                    }
                    else {
                        errorLog("Unexpected char outside quoted string, and not after value")
                        return parameters
                    }
                    // A comma ends a simple value directly, and the stop step then moves straight
                    // to BEFORE_KEY.
                    StringType.SIMPLE -> if (state == State.IN_VALUE) {
                        stopString = true
                    }
                    else {
                        errorLog("Unexpected non-value simple string terminator")
                        return parameters
                    }
                    StringType.SINGLE_QUOTED, StringType.DOUBLE_QUOTED -> appendChar = true
                }

                '=' -> when (stringType) {
                    // Outside a token, '=' is valid only after a key that ended with a quote or
                    // whitespace.
                    StringType.NONE -> if (state == State.AFTER_KEY) {
                        state = State.BEFORE_VALUE
                    }
                    else {
                        errorLog("Unexpected char outside quoted string, and not after key")
                        return parameters
                    }
                    StringType.SIMPLE -> if (state == State.IN_KEY) {
                        stopString = true
                    }
                    else {
                        errorLog("Unexpected non-key simple string terminator")
                        return parameters
                    }
                    StringType.SINGLE_QUOTED, StringType.DOUBLE_QUOTED -> appendChar = true
                }

                in whitespaceCharSet -> when (stringType) {
                    StringType.SINGLE_QUOTED, StringType.DOUBLE_QUOTED -> appendChar = true
                    // Whitespace ends a simple token, leaving AFTER_KEY or AFTER_VALUE, so the
                    // separator must still follow.
                    StringType.SIMPLE -> stopString = true
                    StringType.NONE -> {}
                }

                else -> if (char.isISOControl()) {
                    // Control characters are content only inside quotes.
                    if (stringType != StringType.SINGLE_QUOTED && stringType != StringType.DOUBLE_QUOTED) {
                        errorLog("Unexpected control char outside quoted string")
                        return parameters
                    }
                    appendChar = true
                }
                else {
                    if (stringType == StringType.NONE) {
                        stringType = StringType.SIMPLE
                        startString = true
                    }
                    appendChar = true
                    // A simple string has no closing character, so the last character of input
                    // closes it here; otherwise the trailing token would be reported as
                    // unterminated.
                    if (stringType == StringType.SIMPLE && index == parametersString.lastIndex) {
                        stopString = true
                    }
                }
            }

            if (startString) {
                when (state) {
                    State.BEFORE_KEY -> state = State.IN_KEY
                    State.BEFORE_VALUE -> state = State.IN_VALUE
                    else -> {
                        errorLog("Trying to begin string in an unexpected state $state")
                        return parameters
                    }
                }
                // A new token never inherits an escape from the previous one.
                escapedChar = false
                startString = false
            }

            if (appendChar) {
                // Quote characters are the ones kept after ^ here; an escaped letter, comma or
                // whitespace is dropped with a log.
                if (escapedChar) {
                    // Only quote characters may be escaped; anything else is dropped
                    if (char == '\'' || char == '"') {
                        stringBuffer.append(char)
                    }
                    else {
                        errorLog("Unknown escape sequence ^$char in $stringType. Ignoring char.")
                    }
                    escapedChar = false
                }
                else {
                    stringBuffer.append(char)
                }
                appendChar = false
            }

            if (stopString) {
                when (state) {
                    State.IN_KEY -> {
                        currentKey = stringBuffer.toString()
                        // A simple key ended by '=' skips AFTER_KEY; a key ended by whitespace or
                        // a quote still has to see '='.
                        state = if (char == '=') State.BEFORE_VALUE else State.AFTER_KEY
                    }
                    State.IN_VALUE -> {
                        val currentValue = stringBuffer.toString()
                        state = if (char == ',') State.BEFORE_KEY else State.AFTER_VALUE
                        // For a duplicate key, the later value replaces the earlier one and the
                        // replacement is logged.
                        if (parameters.containsKey(currentKey)) {
                            Core.errorLog("Overwriting key '$currentKey'")
                        }
                        parameters[currentKey] = currentValue
                    }
                    else -> {
                        errorLog("Trying to finalize string from an unexpected state $state")
                        return parameters
                    }
                }
                // Resetting the type puts the next character between tokens.
                stringType = StringType.NONE
                stringBuffer.clear()
                stopString = false
            }
        }

        // A quoted string still open at the end, such as in "k='abc", is only logged; its partial
        // value is not stored.
        if (stringType != StringType.NONE) {
            eosErrorLog("Unterminated string, type=$stringType", parametersString)
        }

        // With no pairs, the input is complete only if no token was started; otherwise a complete
        // input ends in AFTER_VALUE, so a trailing comma as in "a=b," is logged.
        if (parameters.isEmpty()) {
            if (state != State.BEFORE_KEY) {
                eosErrorLog("Unterminated key-value pair (no parameters)", parametersString)
            }
        }
        else {
            if (state != State.AFTER_VALUE) {
                eosErrorLog("Unterminated key-value pair (has parameters)", parametersString)
            }
        }

        return parameters
    }

    /**
     * These five overloads differ only in the quoting applied to each key and value.
     */
    fun singleQuoted(parameters: Map<String, String>) = encodeParameters(parameters) { singleQuoted(it) }
    fun doubleQuoted(parameters: Map<String, String>) = encodeParameters(parameters) { doubleQuoted(it) }
    fun singleQuotedIfNecessary(parameters: Map<String, String>) = encodeParameters(parameters) { singleQuotedIfNecessary(it) }
    fun doubleQuotedIfNecessary(parameters: Map<String, String>) = encodeParameters(parameters) { doubleQuotedIfNecessary(it) }
    fun shortestQuotedIfNecessary(parameters: Map<String, String>) = encodeParameters(parameters) { shortestQuotedIfNecessary(it) }

    /**
     * Pairs appear in the map's iteration order, joined as key=value with commas; an empty map
     * gives an empty string.
     */
    fun encodeParameters(parameters: Map<String, String>, stringMapper: (String) -> String): String {
        val mapped = parameters.entries.map { (key, value) -> stringMapper(key) + "=" + stringMapper(value) }
        return mapped.joinToString(separator = ",")
    }

    /**
     * Holds the quote counts and whether the string cannot be written bare.
     */
    data class AnalyseForQuotingTypeResult(val singleQuotes: Int, val doubleQuotes: Int, val quotingNecessary: Boolean)

    /**
     * Keeps counting quotes after quoting is known to be needed, because shortestQuotedIfNecessary
     * compares the counts; an empty string needs quotes because a bare empty token cannot be
     * parsed.
     */
    fun analyseForQuotingType(string: String): AnalyseForQuotingTypeResult {
        var singleQuotes = 0
        var doubleQuotes = 0
        var quotingNecessary = string.isEmpty()

        for (i in string.indices) {
            val char = string[i]
            if (char == '\'') {
                singleQuotes++
                quotingNecessary = true
            }
            else if (char == '"') {
                doubleQuotes++
                quotingNecessary = true
            }
            else if (!quotingNecessary && !isValidSimpleStringChar(char)) {
                quotingNecessary = true
            }
        }

        return AnalyseForQuotingTypeResult(singleQuotes, doubleQuotes, quotingNecessary)
    }

    fun shortestQuotedIfNecessary(string: String): String {
        val stringProperties = analyseForQuotingType(string)

        if (!stringProperties.quotingNecessary) {
            return string
        }

        // Each occurrence of the enclosing quote costs one ^, and carets cost the same either way,
        // so the kind with fewer occurrences wins and ties go to single quotes; for it's, with one
        // single and no double quote, this gives "it's" rather than 'it^'s'.
        return if (stringProperties.singleQuotes <= stringProperties.doubleQuotes) {
            singleQuoted(string)
        }
        else {
            doubleQuoted(string)
        }
    }

    fun singleQuotedIfNecessary(string: String): String {
        return if (isQuotingNecessary(string)) {
            singleQuoted(string)
        }
        else {
            string
        }
    }

    fun doubleQuotedIfNecessary(string: String): String {
        return if (isQuotingNecessary(string)) {
            doubleQuoted(string)
        }
        else {
            string
        }
    }

    /**
     * Uses the same rule as the flag in analyseForQuotingType but stops at the first character
     * that cannot appear bare.
     */
    fun isQuotingNecessary(string: String): Boolean {
        if (string.isEmpty()) {
            return true
        }
        val endIndex = string.length
        for (index in 0 until endIndex) {
            if (!isValidSimpleStringChar(string[index])) {
                return true
            }
        }

        return false
    }

    /**
     * Every reserved character, every listed whitespace character and every ISO control character
     * forces quoting.
     */
    fun isValidSimpleStringChar(char: Char) = char !in reservedCharSet && char !in whitespaceCharSet && !char.isISOControl()

    fun singleQuoted(string: String) = quotedString(string, '\'')
    fun doubleQuoted(string: String) = quotedString(string, '"')

    private fun quotedString(string: String, quoteChar: Char): String {
        // Room for every character being escaped, plus both quotes
        val result = StringBuilder(string.length * 2 + 2)
        result.append(quoteChar)

        val endIndex = string.length
        for (index in 0 until endIndex) {
            val char = string[index]
            // Only the enclosing quote and ^ need escaping, because parseParameters reads the
            // other quote kind as content.
            if (char == quoteChar || char == '^') {
                result.append('^')
            }
            result.append(char)
        }

        result.append(quoteChar)
        return result.toString()
    }
}
