/*
 * Stores RecoveryStatusFlag as its enum name and restores it by name.
 */
package com.r3.dr.ledgerrecover.app

import javax.persistence.AttributeConverter

/**
 * Helps persist [RecoveryStatusFlag] as [String].
 */
class RecoveryStatusFlagConverter : AttributeConverter<RecoveryStatusFlag, String> {
    /**
     * A null flag is stored as null.
     */
    override fun convertToDatabaseColumn(attribute: RecoveryStatusFlag?): String? = attribute?.toString()
    /**
     * An unknown name makes valueOf throw IllegalArgumentException.
     */
    override fun convertToEntityAttribute(dbData: String?): RecoveryStatusFlag? = dbData?.let { RecoveryStatusFlag.valueOf(it) }
}
