package com.selbemex.mobile.forms

/**
 * La UI muestra el separador regional, mientras el valor canónico usa siempre punto decimal.
 * Se aceptan hasta 12 dígitos enteros. Con agrupación estricta, el primer grupo debe tener de uno
 * a tres dígitos y cada grupo posterior exactamente tres, de modo que el separador regional nunca
 * se interprete como parte decimal.
 */
class MoneyMask(
  val groupingSeparator: String,
  val decimalSeparator: String,
  val fractionDigits: Int,
) {
  init {
    require(groupingSeparator.length == 1 && decimalSeparator.length == 1 && groupingSeparator != decimalSeparator)
    require(fractionDigits in 0..3)
  }

  private fun normalize(raw: String): String? {
    val pattern = if (fractionDigits == 0) {
      Regex("""[0-9]{0,12}""")
    } else {
      Regex("""[0-9]{0,12}(\.[0-9]{0,$fractionDigits})?""")
    }
    if (!pattern.matches(raw)) return null
    // Empty input is a valid empty value, not a parse failure.
    if (raw.isEmpty()) return ""
    val parts = raw.split('.')
    // Leading zeros are removed, but an all-zero integer part stays "0", so "007.5" becomes "7.5".
    val integer = parts[0].trimStart('0').ifEmpty { "0" }
    return integer + if (parts.size == 2) ".${parts[1]}" else ""
  }

  fun parse(display: String, strictGrouping: Boolean): String? {
    val parts = display.trim().split(decimalSeparator)
    // With zero fraction digits, any decimal separator is rejected.
    if (parts.size > (if (fractionDigits == 0) 1 else 2)) return null
    var integer = parts[0]
    if (strictGrouping && integer.contains(groupingSeparator)) {
      val groups = integer.split(groupingSeparator)
      // Example with ".": "1.234.567" passes, but "12.34" is rejected instead of being read as a
      // decimal.
      if (groups[0].length !in 1..3 || groups.drop(1).any { it.length != 3 }) return null
    }
    // A grouping separator after the decimal mark makes the input invalid.
    if (parts.size == 2 && parts[1].contains(groupingSeparator)) return null
    integer = integer.replace(groupingSeparator, "")
    return normalize(integer + if (parts.size == 2) ".${parts[1]}" else "")
  }

  /**
   * Input without the grouping mark is tried first as plain digits with the regional decimal mark,
   * and only then as grouped display text.
   */
  fun editingValue(input: String): String? = normalize(input.replace(decimalSeparator, "."))?.takeUnless { input.contains(groupingSeparator) } ?: parse(input, strictGrouping = true)

  fun format(raw: String): String {
    if (raw.isEmpty()) return ""
    val parts = raw.replace(',', '.').split('.')
    // Grouping runs from the right: "1234567" becomes "1.234.567" when the separator is ".".
    val formatted = parts[0].reversed().chunked(3).joinToString(groupingSeparator).reversed()
    return formatted + if (parts.size == 2) "$decimalSeparator${parts[1]}" else ""
  }

  fun complete(raw: String): String {
    // If normalizing fails, the raw text is returned unchanged rather than dropped.
    val value = normalize(raw.replace(',', '.')) ?: return raw
    if (value.isEmpty() || fractionDigits == 0) return value
    val parts = value.split('.')
    val integer = parts[0]
    val fraction = parts.getOrElse(1) { "" }
    // Example with two fraction digits: "5." and "5" both become "5.00".
    return "$integer.${fraction.padEnd(fractionDigits, '0')}"
  }
}
