package com.priroto.core.constants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Comprehensive enumeration of supported content languages for the Priroto platform.
 * 
 * This enum provides type-safe access to all supported languages, their native symbols,
 * and provides utility methods for language-specific operations. It serves as the
 * single source of truth for language support in the entire application.
 * 
 * Key Features:
 * - Support for Indian regional languages with native scripts
 * - International language support for global content creators
 * - Native symbol mapping for enhanced user experience
 * - Validation utilities for language verification
 * 
 * Usage Examples:
 * 
 * ```java
 * // Get native symbol for display
 * String symbol = ContentLanguage.GUJARATI.getNativeSymbol(); // Returns "અ"
 * 
 * // Validate language content
 * boolean isValid = ContentLanguage.HINDI.isValidScript(userText);
 * 
 * // Convert from string
 * ContentLanguage lang = ContentLanguage.fromCode("gu");
 * ```
 * 
 */
public enum ContentLanguage {

    // =================================================================
    // INTERNATIONAL LANGUAGES - High-level global support
    // =================================================================
    ENGLISH("en", "English", false, false, "A", "Latin", "English"),
    /**
     * Argument order is code, displayName, isIndian, isHighComplexity, nativeSymbol, scriptName,
     * nativeName. Codes must be unique, because lookups return the first case-insensitive match.
     * Declaration order fixes the order of every list and array the static helpers return.
     */
    FRENCH("fr", "French", false, false, "F", "Latin", "Français"),
    SPANISH("es", "Spanish", false, false, "E", "Latin", "Español"),
    GERMAN("de", "German", false, false, "D", "Latin", "Deutsch"),

    // =================================================================
    // INDIAN REGIONAL LANGUAGES - State-promoted regional languages
    // =================================================================
    HINDI("hi", "Hindi", true, false, "अ", "Devanagari", "हिन्दी"),
    GUJARATI("gu", "Gujarati", true, false, "અ", "Gujarati", "ગુજરાતી"),
    /**
     * Only Telugu, Tamil, Malayalam and Kannada set isHighComplexity. Every other language, and
     * any unknown code, reports false.
     */
    TELUGU("te", "Telugu", true, true, "అ", "Telugu", "తెలుగు"),
    TAMIL("ta", "Tamil", true, true, "அ", "Tamil", "தமிழ்"),
    MALAYALAM("ml", "Malayalam", true, true, "അ", "Malayalam", "മലയാളം"),
    KANNADA("kn", "Kannada", true, true, "ಅ", "Kannada", "ಕನ್ನಡ"),

    // Classical/Liturgical Indian Language
    SANSKRIT("sa", "Sanskrit", true , false, "सं", "Devanagari", "संस्कृतम्");

    // Enum instance fields
    private final String code;
    private final String displayName;
    private final boolean isIndian;
    private final boolean isHighComplexity;
    private final String nativeSymbol;
    private final String scriptName;
    private final String nativeName;


    ContentLanguage(String code, String displayName, boolean isIndian,boolean isHighComplexity, String nativeSymbol, 
                   String scriptName, String nativeName) {
        this.code = code;
        this.displayName = displayName;
        this.isIndian = isIndian;
        this.isHighComplexity =isHighComplexity;
        this.nativeSymbol = nativeSymbol;
        this.scriptName = scriptName;
        this.nativeName = nativeName;
    }

    /**
     * Gets the unique native symbol that represents this language.
     * 
     * The symbol is chosen to be:
     * - Visually distinctive and easily recognizable
     * - The first character typically written in the language
     * - Suitable for dropdown displays and UI elements
     * 
     * @return native symbol as Unicode string
     */
    public String getNativeSymbol() {
        return nativeSymbol;
    }

    /**
     * Gets the native name of the language in its own script.
     * 
     * @return native name (e.g., "ગુજરાતી" for Gujarati)
     */
    public String getNativeName() {
        return nativeName;
    }

    public boolean isHighComplexity() {
        return isHighComplexity;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isIndian() {
        return isIndian;
    }

    public String getScriptName() {
        return scriptName;
    }

    // =================================================================
    // STATIC UTILITY METHODS - For class-level operations
    // =================================================================

    /**
     * Validates if a given language code is supported.
     * 
     * @param code language code to validate (e.g., "hi", "gu", "en")
     * @return true if the language code is supported
     */
    public static boolean isValid(String code) {
        // Matching trims and ignores case, so " HI " is valid. Null, empty and blank codes are
        // not.
        if (code == null || code.trim().isEmpty()) {
            return false;
        }
        
        String normalizedCode = code.trim();
        for (ContentLanguage lang : values()) {
            if (lang.code.equalsIgnoreCase(normalizedCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a language code to its corresponding ContentLanguage enum.
     * 
     * @param code language code to convert
     * @return ContentLanguage enum or ENGLISH as fallback
     */
    public static ContentLanguage fromCode(String code) {
        // Never returns null: null, blank and unknown codes all become ENGLISH. Use isValid when
        // an unknown code must be told apart from "en".
        if (code == null || code.trim().isEmpty()) {
            return ENGLISH; // Sensible default
        }
        
        String normalizedCode = code.trim();
        for (ContentLanguage lang : values()) {
            if (lang.code.equalsIgnoreCase(normalizedCode)) {
                return lang;
            }
        }
        return ENGLISH; // Fallback to English
    }

    /**
     * Checks if a language code is a high-complexity or low-complexity writing system.
     * 
     * @param code language code to check
     * @return true if the language is high-complexity
     */
    public static boolean isHighComplexity(String code) {
        if (code == null) {
            return false;
        }

        // An unknown code becomes ENGLISH, which is not high complexity, so the result is false.
        ContentLanguage lang = fromCode(code);
        return lang != null && lang.isHighComplexity();
    }

    // =================================================================
    // NATIVE SYMBOL MAPPING
    // =================================================================

    /**
     * Gets the native symbol for a language code.
     * 
     * This method provides a single lookup for language symbols, eliminating
     * the need for if-else chains or switch statements throughout the application.
     * 
     * @param code language code
     * @return native symbol or empty string if not found
     */
    public static String getSymbolFromCode(String code) {
        // Because fromCode falls back to ENGLISH, an unknown code yields "A", never an empty
        // string.
        ContentLanguage lang = fromCode(code);
        return lang != null ? lang.getNativeSymbol() : "";
    }

    /**
     * Gets the script name from a language code.
     * 
     * @param code language code
     * @return script name, "Latin" as fallback
     */
    public static String getScriptNameFromCode(String code) {
        // Unknown codes also resolve through ENGLISH, giving "Latin".
        ContentLanguage lang = fromCode(code);
        return lang != null ? lang.getScriptName() : "Latin";
    }

    /**
     * Gets the English display name for a language code.
     * 
     * @param code language code
     * @return English display name
     */
    public static String getDisplayNameFromCode(String code) {
        // Unknown codes give "English" through the ENGLISH fallback.
        ContentLanguage lang = fromCode(code);
        return lang != null ? lang.getDisplayName() : "English";
    }

    // =================================================================
    // INDIAN LANGUAGE SPECIFIC UTILITIES
    // =================================================================

    /**
     * Gets all Indian language codes.
     * Useful for validations that need to differentiate between international and Indian languages.
     * 
     * @return array of Indian language codes
     */
    public static String[] getIndianLanguageCodes() {
        // Builds a new array on every call, in declaration order: hi, gu, te, ta, ml, kn, sa.
        return Arrays.stream(values())
                .filter(ContentLanguage::isIndian)
                .map(ContentLanguage::getCode)
                .toArray(String[]::new);
    }

    /**
     * Gets all Indian language English names.
     * 
     * @return array of Indian language names in English
     */
    public static String[] getIndianLanguageNames() {
        return Arrays.stream(values())
                .filter(ContentLanguage::isIndian)
                .map(ContentLanguage::getDisplayName)
                .toArray(String[]::new);
    }

    /**
     * Checks if a language code represents an Indian language.
     * 
     * @param code language code to check
     * @return true if it's an Indian language
     */
    public static boolean isIndianLanguage(String code) {
        if (code == null) return false;
        // An unknown code maps to ENGLISH, so the result is false rather than an error.
        ContentLanguage lang = fromCode(code);
        return lang != null && lang.isIndian();
    }

    // =================================================================
    // INTERNATIONAL LANGUAGE UTILITIES
    // =================================================================

    /**
     * Gets all international language codes.
     * International languages are those that are widely known globally.
     * 
     * @return array of international language codes
     */
    public static String[] getInternationalLanguageCodes() {
        // Returns everything not flagged Indian: en, fr, es, de.
        return Arrays.stream(values())
                .filter(lang -> !lang.isIndian())
                .map(ContentLanguage::getCode)
                .toArray(String[]::new);
    }

    /**
     * Gets all international language English names.
     * 
     * @return array of international language names in English
     */
    public static String[] getInternationalLanguageNames() {
        return Arrays.stream(values())
                .filter(lang -> !lang.isIndian())
                .map(ContentLanguage::getDisplayName)
                .toArray(String[]::new);
    }

    // =================================================================
    // COMPREHENSIVE UTILITIES
    // =================================================================

    /**
     * Gets all supported language codes.
     * Useful for validation and dropdown population.
     * 
     * @return list of all language codes
     */
    public static List<String> getAllCodes() {
        // Collectors.toList() makes no promise about mutability, so callers should copy the list
        // before modifying it.
        return Arrays.stream(values())
                .map(ContentLanguage::getCode)
                .collect(Collectors.toList());
    }

    /**
     * Gets all supported language display names.
     * 
     * @return list of all language display names
     */
    public static List<String> getAllDisplayNames() {
        return Arrays.stream(values())
                .map(ContentLanguage::getDisplayName)
                .collect(Collectors.toList());
    }

    /**
     * Returns the Indian languages plus English as maps suitable for dropdowns.
     * Each map holds the "code", "name" and "nativeName" of a language.
     * 
     * @return list of language objects for dropdown population
     */
    public static List<Map<String, String>> getLanguagesForClient() {
        // English is the only non-Indian language kept; French, Spanish and German are left out.
        // English comes first because it is declared first, giving en, hi, gu, te, ta, ml, kn, sa.
        return Arrays.stream(values())
            .filter(lang -> lang.isIndian() || lang.getCode().equals(ContentLanguage.ENGLISH.code))

            .map(lang -> {
                // LinkedHashMap keeps insertion order, so serialized output lists code, name,
                // nativeName in that order.
                Map<String, String> languageInfo = new LinkedHashMap<>();
                languageInfo.put("code", lang.getCode());
                languageInfo.put("name", lang.getDisplayName());
                languageInfo.put("nativeName", lang.getNativeName());
                return languageInfo;
            })
            .collect(Collectors.toList());
        }

    /**
     * Gets the count of Indian languages supported.
     * 
     * @return count of Indian languages
     */
    public static long getIndianLanguageCount() {
        // Seven with the constants above, HINDI through SANSKRIT.
        return Arrays.stream(values())
                .filter(ContentLanguage::isIndian)
                .count();
    }

    /**
     * Gets the count of international languages supported.
     * 
     * @return count of international languages
     */
    public static long getInternationalLanguageCount() {
        // Four with the constants above, all Latin-script.
        return Arrays.stream(values())
                .filter(lang -> !lang.isIndian())
                .count();
    }

    // =================================================================
    // CONTENT VALIDATION UTILITIES
    // =================================================================

    /**
     * Validates if text content matches the expected script for this language.
     * 
     * This method concern is to:-
     *        Check if the text contains characters from this language's script
     *        Validate content authenticity for user-generated content
     *        Prevent language-mixed content abuse
     * 
     * @param text text content to validate
     * @return true if content appears to use this language's script
     */
    public boolean isValidScript(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }

        // ===================================================================
        // STEP 1: Count only the "letter" characters (ignores spaces, punctuation, numbers)
        // ===================================================================
        long totalLetters = text.codePoints()
                .filter(Character::isLetter)
                .count();

        // If there are no letters, we can't really validate the script.
        if (totalLetters == 0) {
            // Text of only digits, punctuation or spaces, such as "123 !", has no letters and is
            // rejected here. This also keeps the ratio below from dividing by zero.
            return false;
        }

        // ===================================================================
        // STEP 2: Count how many of those letters belong to THIS language's script
        // ===================================================================
        long matchedScriptLetters = text.codePoints()
                .filter(Character::isLetter) // again filter out non-letters
                .filter(cp -> {
                    // Character.isLetter is false for combining vowel signs and viramas, so in
                    // Indic text only base letters are counted, in both the total and the matched
                    // count.
                    Character.UnicodeBlock codeBlock = Character.UnicodeBlock.of(cp);
                    // Compare with the expected Unicode block from getNativeUnicodeBlock()
                    return codeBlock.equals(getNativeUnicodeBlock());
                })
                .count();

        // ===================================================================
        // STEP 3: Apply threshold check
        //
        // At least half of the letters must belong to this language's script.
        // This rejects text where only 1-2 chars use the script, while still
        // allowing some mixing with other scripts.
        // ===================================================================
        double scriptRatio = (double) matchedScriptLetters / totalLetters;
        // For example, 6 script letters out of 10 gives 0.6 and passes. Exactly 5 of 10 gives 0.5
        // and also passes, since the comparison is inclusive, while 4 of 10 fails.
        return scriptRatio >= 0.5;
    }

    /**
     * Gets the Unicode block associated with this language's native script.
     * 
     * @return Unicode block for script validation
     */
    public Character.UnicodeBlock getNativeUnicodeBlock() {
        return switch (this) {
            case GUJARATI -> Character.UnicodeBlock.GUJARATI;
            case HINDI, SANSKRIT -> Character.UnicodeBlock.DEVANAGARI;
            case TELUGU -> Character.UnicodeBlock.TELUGU;
            case TAMIL -> Character.UnicodeBlock.TAMIL;
            case MALAYALAM -> Character.UnicodeBlock.MALAYALAM;
            case KANNADA -> Character.UnicodeBlock.KANNADA;
            // BASIC_LATIN covers only U+0000 to U+007F, so accented letters such as "ç", "ñ" or
            // "ü" do not count as matches; "Français" scores 7 of 8 letters. French, Spanish and
            // German share this block with English, so isValidScript cannot tell them apart.
            default -> Character.UnicodeBlock.BASIC_LATIN; // For English and other Latin-script languages
        };
    }

    @Override
    public String toString() {
        // Returns the code, so concatenation and logging show "hi" rather than "HINDI".
        // valueOf(toString()) does not round-trip; use fromCode to turn a code back into a
        // constant.
        return code;
    }
}
