/*
 * Wraps a ByteStringStore protobuf builder so callers can set its data field through a small DSL,
 * then build the message.
 */
package unnamed

import com.google.protobuf.ByteString

object ByteStringStoreKt {
    /**
     * Only _create can construct a Dsl, so every Dsl writes into the one builder it was given.
     */
    class Dsl private constructor(
        private val _builder: ByteStringStoreOuterClass.ByteStringStore.Builder
    ) {
        companion object {
            fun _create(builder: ByteStringStoreOuterClass.ByteStringStore.Builder): Dsl = Dsl(builder)
        }

        fun _build(): ByteStringStoreOuterClass.ByteStringStore = _builder.build()

        fun setData(value: ByteString) {
            _builder.setData(value)
        }
    }
}
