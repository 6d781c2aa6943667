package app.enums

/** A list of an enum's entries. */
interface EnumList<E : Enum<E>> : List<E>
