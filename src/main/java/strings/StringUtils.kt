package strings

object StringUtils {
    /**
     * Whether two language codes name the same language, ignoring case; two nulls match.
     */
    @JvmStatic
    fun matches(a: String?, b: String?): Boolean = a.equals(b, ignoreCase = true)
}
