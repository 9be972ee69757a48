/*
 * JPA converter that stores RecoveryArtifactType as its enum constant name and reads it back with
 * valueOf, mapping null to null both ways.
 */
package com.r3.dr.ledgerrecover.app

import javax.persistence.AttributeConverter

class RecoveryArtifactTypeConverter : AttributeConverter<RecoveryArtifactType, String> {
    override fun convertToEntityAttribute(dbData: String?): RecoveryArtifactType? {
        // valueOf throws IllegalArgumentException when the stored text matches no constant.
        return dbData?.let { RecoveryArtifactType.valueOf(it) }
    }

    override fun convertToDatabaseColumn(attribute: RecoveryArtifactType?): String? {
        return attribute?.toString()
    }

}
