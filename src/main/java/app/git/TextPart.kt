package app.git

/**
 * How a part renders: as plain [Text], or [Inline] with its [BinarySizes].
 */
internal sealed interface TextPart {
    /**
     * Text carries no data, so one shared object serves every plain part.
     */
    data object Text : TextPart
    class Inline(val chunk: BinarySizes) : TextPart
}
