package com.evtator.support.translation;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Constants only. It cannot be subclassed or instantiated.
 */
public final class TranslationConstants {

  /**
   * Private so the class cannot be instantiated.
   */
  private TranslationConstants() {
  };

  public enum TermStatus {
    /**
     * Three-valued on purpose, so a missing answer is kept apart from False. The constant names
     * are exactly what name() and valueOf() use.
     */
    True,
    False,
    Unknown
  }

  public enum KeyType {
    SOURCE, TARGET
  }

  public static final int SEARCH_RESULT_LIMIT = 50;

  public static final String BABELFISH_DIRECTORY_NAME = "babelfish"; //$NON-NLS-1$

  public static final String SERVICE_APPLICATION_NAME = "BabelfishService"; //$NON-NLS-1$

  public static final String SERVICES_DIRECTORY_NAME = "services"; //$NON-NLS-1$

  public static final String TRANSLATION_PREFERENCES_KEY = "com_evtator_Translation"; //$NON-NLS-1$

  //The threshold up until which items show up in search results.
  public static final String TRANSLATION_PREFERENCES_MATCHINGTHRESHOLD_KEY = "matchingThreshold"; //$NON-NLS-1$
  public static final int TRANSLATION_PREFERENCES_MATCHINGTHRESHOLD_DEFAULT = 70;

  //The match limit for terminology items.
  public static final float MATCH_LIMIT_TERMINOLOGY = 0.1f;

  //The default match limit.
  public static final float DEFAULT_MATCH_LIMIT = 0.5f;

  //The configured threshold above which segments are pretranslated
  public static final String TRANSLATION_PREFERENCES_PRETRANSTHRESHOLD_KEY = "preTransThreshold"; //$NON-NLS-1$
  public static final int TRANSLATION_PREFERENCES_PRETRANSTHRESHOLD_DEFAULT = 70;

  //The configured threshold above which segments are confirmed
  public static final String TRANSLATION_PREFERENCES_AUTOCONFIRMTHRESHOLD_KEY = "autoConfirmThreshold"; //$NON-NLS-1$
  /**
   * With the auto-confirm flag false by default, this threshold has no effect until that flag is
   * turned on.
   */
  public static final int TRANSLATION_PREFERENCES_AUTOCONFIRMTHRESHOLD_DEFAULT = 100;

  //Preference whether segments are confirmed automatically
  public static final String TRANSLATION_PREFERENCES_DOAUTOCONFIRM_KEY = "doAutoConfirm"; //$NON-NLS-1$
  public static final boolean TRANSLATION_PREFERENCES_DOAUTOCONFIRM_DEFAULT = false;

  //Application-wide matching penalty threshold
  public static final String TRANSLATION_PREFERENCES_MATCHPENALTY_KEY = "matchPenalty"; //$NON-NLS-1$
  public static final int TRANSLATION_PREFERENCES_MATCHPENALTY_DEFAULT = 5;

  //Preference to ignore or not Application-wide matching penalty threshold
  public static final String TRANSLATION_PREFERENCES_DOAPPLYMATCHPENALTY_KEY = "doApplyMatchPenalty"; //$NON-NLS-1$
  public static final boolean TRANSLATION_PREFERENCES_DOAPPLYMATCHPENALTY_DEFAULT = false;

  //Preference to weight Context match
  public static final String TRANSLATION_PREFERENCES_DOAPPLYCONTEXTPENALTY_KEY = "doApplyContextPenalty"; //$NON-NLS-1$
  public static final boolean TRANSLATION_PREFERENCES_DOAPPLYCONTEXTPENALTY_DEFAULT = false;

  //Application-wide context penalty threshold
  public static final String TRANSLATION_PREFERENCES_CONTEXTPENALTY_KEY = "contextPenalty"; //$NON-NLS-1$
  public static final int TRANSLATION_PREFERENCES_CONTEXTPENALTY_DEFAULT = 5;

  //A string used as the separator between multiple glossary entries concatenated together as a simple glossEntryID string
  public static final String GLOSSENTRY_ID_ATTR_SEPARATOR_CHAR = "-"; //$NON-NLS-1$  

  //A string that always prefixes a reference to a gloss entry in the Translation Memory.
  public static final String REF_PREFIX = "#"; //$NON-NLS-1$

  //A string that always prefixes a reference to a gloss segment in a temporary XLIFF.
  public static final String GLS_SEGMENT_REF_PREFIX = "#gls="; //$NON-NLS-1$  

  //A string describing a formatted translation unit with terminology in the TM
  public static final String GLS_TERM_SOURCE_STRING = "evtator dictionary"; //$NON-NLS-1$

  //A constant string used to separate the glossary id and the translatable version id in a term id
  public static final String GLS_TERM_TRANSLATION_ID_SEPARATOR = "T"; //$NON-NLS-1$  

  //The tag type of a terminology entry
  public static final String GLS_TAG_TYPE_TERM = "term"; //$NON-NLS-1$

  //The non-standard substate used by evtator to mark pretranslated segments
  public static final String SUBSTATE_EVTATOR_PRETRANSLATED = "evtator:pretranslated"; //$NON-NLS-1$
  //Replacement pattern to use in combination with substate-name above to construct variant names
  public static final String SUBSTATE_EVTATOR_PRETRANSLATED_SUFFIX_TEMPLATE = "-%s"; //$NON-NLS-1$

  /**
   * ORIGIN_ATTR_SEGMENT_ID_PREFIX and ORIGIN_ATTR_CONTEXT_PREFIX, which follow, also spell out
   * "evtator_TM" themselves rather than deriving it from this value.
   */
  public static final String EVTATOR_TM_ENGINE_ID = "evtator TM"; //$NON-NLS-1$

  public static final String ORIGIN_ATTR_SEGMENT_ID_PREFIX = "evtator_TM_segment_ID="; //$NON-NLS-1$

  /**
   * The leading ";" lets this prefix be appended right after the segment-ID part, e.g.
   * "evtator_TM_segment_ID=42;evtator_TM_context_string=abc".
   */
  public static final String ORIGIN_ATTR_CONTEXT_PREFIX = ";evtator_TM_context_string="; //$NON-NLS-1$

  public static final String OKAPI_MANIFEST_FILENAME = "manifest.rkm"; //$NON-NLS-1$

  /**
   * Includes the dot, so OKAPI_MANIFEST_FILENAME ends with this value.
   */
  public static final String OKAPI_MANIFEST_FILEEXT_WITH_DOT = ".rkm"; //$NON-NLS-1$

  public static final String ORIGINAL_DIR_NAME = "original"; //$NON-NLS-1$

  public static final String WORK_DIR_NAME = "work"; //$NON-NLS-1$

  public static final String DONE_DIR_NAME = "done"; //$NON-NLS-1$

  public static final String PROJECT_OUTPUT_DIR_NAME = "output"; //$NON-NLS-1$

  /**
   * Built from the platform separator and wrapped in separators on both sides, e.g.
   * "/services/babelfish/" on Unix. It can be concatenated between path parts without adding
   * slashes.
   */
  public static final String FILTER_PROP_SOURCE_DIR = File.separator + SERVICES_DIRECTORY_NAME + File.separator + BABELFISH_DIRECTORY_NAME + File.separator; //$NON-NLS-1$

  public static final String PIPELINE_NAME_WORD_COUNT_REPORT = "wordcountreport"; //$NON-NLS-1$

  /**
   * These ${...} keys are literal tokens. String.replace substitutes them as-is, whereas
   * regex-based replacement would read "$" and "{" as special characters.
   */
  public static final String THRESHOLD_KEY = "${threshold}"; //$NON-NLS-1$

  public static final String FILL_TARGET_KEY = "${fillTarget}"; //$NON-NLS-1$

  public static final String FILL_TARGET_THRESHOLD_KEY = "${fillTargetThreshold}"; //$NON-NLS-1$

  public static final String PACKAGE_DIRECTORY_KEY = "${packageDirectory}"; //$NON-NLS-1$

  public static final String PACKAGE_NAME_KEY = "${packageName}"; //$NON-NLS-1$

  public static final String SOURCE_SRX_PATH_KEY = "${sourceSrxPath}"; //$NON-NLS-1$

  public static final String CUSTOM_SOURCE_LOCALE_KEY = "${customSourceLocale}"; //$NON-NLS-1$

  public static final String CUSTOM_TARGET_LOCALE_KEY = "${customTargetLocale}"; //$NON-NLS-1$

  public static final String CUSTOM_TEMPLATE_FILEPATH_KEY = "${customTemplateFilePath}"; //$NON-NLS-1$

  public static final String PKG_DIR_NAME = "translationPackage"; //$NON-NLS-1$

  /**
   * Evaluates to "customTemplate.xhtml".
   */
  public static final String CUSTOM_TEMPLATE_FILENAME = "customTemplate" + ".xhtml"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String WORDCOUNTREPORT_FILENAME = "wordcountreport.html"; //$NON-NLS-1$

  public static final String TMP_DIR_PREFIX = "translation"; //$NON-NLS-1$

  public static final String ZIP_FILE_EXT = ".zip"; //$NON-NLS-1$

  public static final String ZIP_FILE_PREFIX = "tmp"; //$NON-NLS-1$

  public static final String XLF_FILE_EXT_WITH_DOT = ".xlf"; //$NON-NLS-1$

  public static final String ICML_FILE_EXT_WITH_DOT = ".icml"; //$NON-NLS-1$

  public static final String REL_URL_FILE_PREFIX = "file:"; //$NON-NLS-1$

  public static final String TRANSLATION_FILE_SYSTEM_NAME = "translation"; //$NON-NLS-1$

  /**
   * Evaluates to "translation[]".
   */
  public static final String TRANSLATION_FILE_SYSTEM_KEY = TRANSLATION_FILE_SYSTEM_NAME + "[]"; //$NON-NLS-1$

  public static final String TRANSLATION_PACKAGE_DIR = "translationPackage"; //$NON-NLS-1$

  /**
   * Same construction as FILTER_PROP_SOURCE_DIR, e.g. "/work/translation/" on Unix.
   */
  public static final String TRANSLATION_WORK_DIR_PATH = File.separator + WORK_DIR_NAME + File.separator + TRANSLATION_FILE_SYSTEM_NAME + File.separator;

  // XLIFF attribute names that are written in camel case
  public static final String[] XLIFF_ATTRIBUTES_WITH_CAMEL_CASE = new String[] {
      "appliesTo", "canCopy", "canDelete", "canOverlap", "canReorder", "canResegment", "copyOf", "dataRef", "dataRefEnd", "dataRefStart", "dispEnd", "dispStart", "equivEnd", "equivStart", "srcDir", "srcLang", "startRef", "subFlows", "subFlowsEnd", "subFlowsStart", "subState", "subType", "trgLang", "trgDir"
  };

  // the operation IDs of the Translation CSIP operations
  public static final String CMD_QUERY = "translation.tm-query"; //$NON-NLS-1$
  public static final String CMD_GET_TRANSLATION = "translation.get-translation"; //$NON-NLS-1$
  public static final String CMD_DELETE_TRANSLATION = "translation.delete-translation"; //$NON-NLS-1$
  public static final String CMD_UPDATE_TRANSLATION = "translation.update-translation"; //$NON-NLS-1$
  public static final String CMD_UPDATE_INDEX = "translation.rebuild-iindex"; //$NON-NLS-1$
  public static final String CMD_QUERY_DICTIONARY = "translation.dict-query"; //$NON-NLS-1$
  public static final String CMD_TOUCH_SEGMENTS = "translation.touch-segments"; //$NON-NLS-1$
  public static final String CMD_QUERY_SEGMENT_IN_CDB = "translation.tm-query-segment-in-cdb"; //$NON-NLS-1$

  // the attribute ID of the request parameters of the Translation CSIP operation
  public static final String ATTR_SEGMENT_ID = "@segment_id"; //$NON-NLS-1$
  public static final String ATTR_LOCALE = "@locale"; //$NON-NLS-1$
  public static final String ATTR_RELEVANCE = "@relevance"; //$NON-NLS-1$
  public static final String ATTR_LANGUAGE = "@language"; //$NON-NLS-1$
  public static final String ATTR_TEXT = "@text"; //$NON-NLS-1$
  public static final String ATTR_TERM_ID = "@term_id"; //$NON-NLS-1$
  public static final String ATTR_OPERATOR = "@operator"; //$NON-NLS-1$
  public static final String ATTR_SEGMENT = "@segment"; //$NON-NLS-1$
  public static final String ATTR_TERM = "@term"; //$NON-NLS-1$
  public static final String ATTR_ID = "@id"; //$NON-NLS-1$
  public static final String ATTR_DOMAIN2 = "@domain2"; //$NON-NLS-1$
  public static final String ATTR_DOMAIN = "@domain"; //$NON-NLS-1$
  public static final String ATTR_TARGET = "@target"; //$NON-NLS-1$
  public static final String ATTR_LIMIT = "@limit"; //$NON-NLS-1$
  public static final String ATTR_MATCH_LIMIT = "@match-limit"; //$NON-NLS-1$
  public static final String ATTR_DELETE_SET = "@delete-set"; //$NON-NLS-1$
  public static final String ATTR_SRC_LANG = "@source-language"; //$NON-NLS-1$
  public static final String ATTR_TRG_LANG = "@target-language"; //$NON-NLS-1$
  public static final String ATTR_NEW_VAL_TERM = "@new-val:term"; //$NON-NLS-1$
  public static final String ATTR_NEW_VAL_LOCALE = "@new-val:locale"; //$NON-NLS-1$
  public static final String ATTR_NEW_VAL_DOMAIN2 = "@new-val:domain2"; //$NON-NLS-1$
  public static final String ATTR_NEW_VAL_DOMAIN = "@new-val:domain"; //$NON-NLS-1$
  public static final String ATTR_MODIFIED_BY = "@modified_by"; //$NON-NLS-1$
  public static final String ATTR_MODIFIED_DATE = "@modified_date"; //$NON-NLS-1$
  public static final String ATTR_CORPUS_DTO_FLAGS = "@corpus:dto_flags"; //$NON-NLS-1$
  public static final String ATTR_ADDNEW = "@addnew"; //$NON-NLS-1$
  /**
   * Same attribute name as the `i="..."` written literally in PLACEHOLDER_ESCAPED and
   * PLACEHOLDER_XML.
   */
  public static final String ATTR_PLACEHOLDER_INDEX = "i"; //$NON-NLS-1$
  public static final String ATTR_DATA_ROLE = "data-role"; //$NON-NLS-1$
  public static final String ATTR_DATA_PLACEHOLDER = "data-placeholder"; //$NON-NLS-1$
  public static final String ATTR_DATA_TAG_TYPE = "data-tagtype"; //$NON-NLS-1$
  public static final String ATTR_CONTENTEDITABLE = "contenteditable"; //$NON-NLS-1$
  public static final String ATTR_DRAGGABLE = "draggable"; //$NON-NLS-1$
  public static final String ATTR_XML_SPACE = "xml:space"; //$NON-NLS-1$
  public static final String ATTR_TITLE = "title"; //$NON-NLS-1$
  public static final String ATTR_STATE = "state"; //$NON-NLS-1$
  public static final String ATTR_SUB_STATE = "subState"; //$NON-NLS-1$

  // the attribute ID of the XLIFF <group> element
  public static final String ATTR_REF = "ref"; //$NON-NLS-1$

  // the attribute ID of the XLIFF <file> element
  public static final String ATTR_TYPE = "type"; //$NON-NLS-1$

  // the attribute IDs of the XLIFF <cp> standalone inline element and <mrk> paired inline elements
  public static final String ATTR_DATA_REF_START = "dataRefStart"; //$NON-NLS-1$
  public static final String ATTR_DATA_REF = "dataRef"; //$NON-NLS-1$

  // the attribute ID of the GlossEntry element. The source/target attributes are for the source/target string of a GlossaryEntry.
  public static final String ATTR_TARGET_SEGMENT = "@target-segment"; //$NON-NLS-1$
  public static final String ATTR_SOURCE_SEGMENT = "@source-segment"; //$NON-NLS-1$

  // general values  
  public static final String ATTR_VAL_TERM = "term"; //$NON-NLS-1$
  public static final String ATTR_VAL_MTC_MATCH = "mtc:match"; //$NON-NLS-1$
  public static final String ATTR_VAL_TRUE = "true"; //$NON-NLS-1$
  public static final String ATTR_VAL_FALSE = "false"; //$NON-NLS-1$
  public static final String ATTR_VAL_TRANSLATED = "translated"; //$NON-NLS-1$
  public static final String ATTR_VAL_ROLE_TAG = "tag"; //$NON-NLS-1$
  public static final String ATTR_VAL_TAGTYPE_OPENING = "opening"; //$NON-NLS-1$
  public static final String ATTR_VAL_TAGTYPE_CLOSING = "closing"; //$NON-NLS-1$
  public static final String ATTR_VAL_TAGTYPE_STANDALONE = "standalone"; //$NON-NLS-1$
  public static final String ATTR_VAL_ROLE_PLACEHOLDER = "placeholder"; //$NON-NLS-1$
  public static final String ATTR_VAL_OTHER = "other"; //$NON-NLS-1$

  //the tag-names of the dictionary XML
  public static final String NODE_DICT_TRANS = "trans"; //$NON-NLS-1$
  public static final String NODE_DICT_TRANS_UNIT = "trans-unit"; //$NON-NLS-1$
  public static final String NODE_DICT_SOURCE = "source"; //$NON-NLS-1$
  public static final String NODE_DICT_TARGET = "target"; //$NON-NLS-1$  
  public static final String NODE_DICT_DATA = "data"; //$NON-NLS-1$
  public static final String NODE_DICT = "dictionary"; //$NON-NLS-1$

  public static final String NODE_SPAN = "span"; //$NON-NLS-1$
  public static final String NODE_TARGET = "target"; //$NON-NLS-1$
  public static final String NODE_SOURCE = "source"; //$NON-NLS-1$
  public static final String NODE_HTML = "html"; //$NON-NLS-1$
  /**
   * The placeholder patterns PLACEHOLDER_ESCAPED, PLACEHOLDER_XML and the simple variants write
   * "v" literally. Renaming this node alone leaves them out of step.
   */
  public static final String NODE_PLACEHOLDER = "v"; //$NON-NLS-1$

  public static final String NODE_ROOT = "root"; //$NON-NLS-1$
  /**
   * The opening and closing root tags are derived from NODE_ROOT, so `<root>` and `</root>` stay
   * in step when it changes.
   */
  public static final String NODE_ROOT_OPENING = "<" + NODE_ROOT + ">"; //$NON-NLS-1$ //$NON-NLS-2$
  public static final String NODE_ROOT_CLOSING = "</" + NODE_ROOT + ">"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String JAVA_CLIENT_INLINE_TAG_CREF = "cref"; //$NON-NLS-1$
  public static final String JAVA_CLIENT_INLINE_TAG_XREF = "xref"; //$NON-NLS-1$
  /**
   * Ends at "idx=" with no value or quote, so it only serves as a prefix to look for. It yields
   * `<cref idx=`.
   */
  public static final String JAVA_CLIENT_INLINE_TAG_CREF_WITH_IDX = "<" + JAVA_CLIENT_INLINE_TAG_CREF + " idx="; //$NON-NLS-1$ //$NON-NLS-2$
  public static final String JAVA_CLIENT_INLINE_TAG_XREF_WITH_IDX = "<" + JAVA_CLIENT_INLINE_TAG_XREF + " idx="; //$NON-NLS-1$ //$NON-NLS-2$
  /**
   * The spanned and escaped marker forms spell out "it", "span", "data-role" and "tag" literally.
   * They do not follow INLINE_MARKER_NODE_TEXT, ATTR_DATA_ROLE or ATTR_VAL_ROLE_TAG, so a change
   * to any of those must be repeated here by hand.
   */
  public static final String INLINE_MARKER_OPENING_SPANNED = "<" + NODE_SPAN + " data-role=\"tag\">it</" + NODE_SPAN + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  public static final String INLINE_MARKER_OPENING_ESCAPED = "&lt;it&gt;"; //$NON-NLS-1$
  public static final String INLINE_MARKER_CLOSING_SPANNED = "<" + NODE_SPAN + " data-role=\"tag\">/it</" + NODE_SPAN + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  public static final String INLINE_MARKER_CLOSING_ESCAPED = "&lt;/it&gt;"; //$NON-NLS-1$
  public static final String INLINE_MARKER_STANDALONE_SPANNED = "<" + NODE_SPAN + " data-role=\"tag\">it/</" + NODE_SPAN + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  public static final String INLINE_MARKER_STANDALONE_ESCAPED = "&lt;it/&gt;"; //$NON-NLS-1$
  public static final String PLACEHOLDER_SIMPLE_ESCAPED = "&lt;v/&gt;"; //$NON-NLS-1$
  /**
   * Group 1 lazily captures the placeholder index, and the optional title attribute is group 2.
   * PLACEHOLDER_XML keeps only group 1, so `&lt;v i="3"/&gt;` becomes `<v i="3"/>` and any title
   * is dropped.
   */
  public static final String PLACEHOLDER_ESCAPED = "&lt;v i=\"([0-9]+?)\"(?: data-role=\"tag\" data-placeholder=\"true\" )?( title=\".*?\")?/&gt;"; //$NON-NLS-1$
  /**
   * The $1 is a back-reference into PLACEHOLDER_ESCAPED and only has meaning in a regex
   * replacement. Adding a capturing group before the index there shifts the numbering and breaks
   * this.
   */
  public static final String PLACEHOLDER_XML = "<v i=\"$1\"/>"; //$NON-NLS-1$
  public static final String PLACEHOLDER_SIMPLE_XML = "<v/>"; //$NON-NLS-1$

  public static final String CLOSING_ELEMENT_MARKER = "/"; //$NON-NLS-1$

  public static final String NODE_CP = "cp"; //$NON-NLS-1$
  public static final String NODE_PH = "ph"; //$NON-NLS-1$
  public static final String NODE_PC = "pc"; //$NON-NLS-1$
  public static final String NODE_SC = "sc"; //$NON-NLS-1$
  public static final String NODE_EC = "ec"; //$NON-NLS-1$
  public static final String NODE_SM = "sm"; //$NON-NLS-1$
  public static final String NODE_EM = "em"; //$NON-NLS-1$
  public static final String NODE_MRK = "mrk"; //$NON-NLS-1$
  /**
   * Arrays.asList gives fixed-size lists, so add or remove throws UnsupportedOperationException.
   */
  public static final List<String> XLIFF_INLINE_ELEMENTS_STANDALONE = Arrays.asList(NODE_CP, NODE_PH, NODE_SC, NODE_EC, NODE_SM, NODE_EM);
  public static final List<String> XLIFF_INLINE_ELEMENTS_PAIRED = Arrays.asList(NODE_PC, NODE_MRK);
  /**
   * Static fields initialize in textual order, so this must stay below the two lists it joins;
   * moved above them, it would pass nulls. Loading this class also runs TranslationUtil's static
   * setup first.
   */
  public static final List<String> XLIFF_INLINE_ELEMENTS = TranslationUtil.joinLists(XLIFF_INLINE_ELEMENTS_STANDALONE, XLIFF_INLINE_ELEMENTS_PAIRED);

  /**
   * Closing forms are the paired element names with "/" in front, giving "/pc" and "/mrk". They
   * line up with XLIFF_INLINE_ELEMENTS_PAIRED and must change with it.
   */
  public static final List<String> XLIFF_PAIRED_INLINE_ELEMENTS_CLOSING_TAGS = Arrays.asList(CLOSING_ELEMENT_MARKER + NODE_PC, CLOSING_ELEMENT_MARKER + NODE_MRK);

  public static final String TERM_KEY_SEPARATOR = "@@"; //$NON-NLS-1$

  public static final String SIMPLE_SEPARATOR = "@"; //$NON-NLS-1$

  public static final String PREFIX_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$

  public static final String PREFIX_HTML = "<" + NODE_HTML + ">"; //$NON-NLS-1$ //$NON-NLS-2$  

  public static final String POSTFIX_HTML = "</" + NODE_HTML + ">"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * A self-closed `<html/>`, which differs from an empty PREFIX_HTML + POSTFIX_HTML pair as a
   * string.
   */
  public static final String EMPTY_HTML = "<" + NODE_HTML + "/>"; //$NON-NLS-1$ //$NON-NLS-2$  

  /**
   * Yields the XML declaration directly followed by `<html>`, with no newline between them.
   */
  public static final String PREFIX_XML_HTML = PREFIX_XML + PREFIX_HTML;

  /**
   * Used to build the plain `<it>`, `</it>` and `<it/>` markers and
   * RE_ANY_INLINE_TAG_IN_TM_FORMAT. The spanned and escaped variants above hard-code the same
   * text.
   */
  public static final String INLINE_MARKER_NODE_TEXT = "it"; //$NON-NLS-1$

  public static final String INLINE_MARKER_STANDALONE = "<" + INLINE_MARKER_NODE_TEXT + "/>"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String INLINE_MARKER_OPENING = "<" + INLINE_MARKER_NODE_TEXT + ">"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String INLINE_MARKER_CLOSING = "</" + INLINE_MARKER_NODE_TEXT + ">"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Matches `<it>`, `</it>` and `<it/>` in one pattern. The slashes are optional on both sides, so
   * `</it/>` matches as well.
   */
  public static final String RE_ANY_INLINE_TAG_IN_TM_FORMAT = "<\\/?" + INLINE_MARKER_NODE_TEXT + "\\/?>"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String MERGE_SPLIT_ROOT_NODE_NAME = "twmMergeSplit"; //$NON-NLS-1$

  public static final String MERGE_SPLIT_META_NODE_NAME = "meta"; //$NON-NLS-1$

  public static final String MERGE_SPLIT_SOURCEASSET_ATTR_NAME = "sourceasset"; //$NON-NLS-1$

  public static final String MERGE_SPLIT_TARGETASSET_ATTR_NAME = "targetasset"; //$NON-NLS-1$

  public static final String METADATA_XML_ROOT_NAME = "meta"; //$NON-NLS-1$
  public static final String METADATA_CONTEXT_NODE = "context"; //$NON-NLS-1$
  public static final String METADATA_CONTEXTS_SEPARATOR = ","; //$NON-NLS-1$
  /**
   * Context metadata is a list of key/value pairs, e.g. "lang=de,region=at". The HTML form uses
   * ":" instead of "=".
   */
  public static final String METADATA_CONTEXT_KEYVALUE_SEPARATOR = "="; //$NON-NLS-1$
  public static final String METADATA_CONTEXT_KEYVALUE_SEPARATOR_HTML = ":"; //$NON-NLS-1$

  public static final String CONTEXT_TRANSFORMATION_KEY = "evtator:transformation.translation.ofmetadata.contexttransformation";

  public static final String WORD_COUNT_REPORT_TRANSFORMATION_KEY = "evtator:transformation.translation.wordcountreport";

  public static final String VARIABLES_COUNT_NOT_MATCH = "The number of variables in the original language does not match the number of variables in the target language.";
}
