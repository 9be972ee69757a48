/*
 * Empty marker object whose class serves as the recovery schema family.
 */
package com.r3.dr.ledgerrecover.app

object RecoverySchema
