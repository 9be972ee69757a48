package com.r3.dr.ledgerrecover.app.flowkiller

class FlowKillerService {
    fun killFlow(id: String){

    }
}
