package app.git

/**
 * Старый и новый размер бинарника: [base] — blob из `HEAD` (null, если его не читали или
 * прочитать не удалось), [working] — файл на диске (null, если файла нет).
 */
data class BinarySizes(val base: Long?, val working: Long?)
