// The start: an in-process network of stand-in nodes with the CorDapp loaded, driven from standard input.
package com.r3.dr.ledgerrecover.example

import net.corda.node.internal.Network
import java.nio.file.Paths
import kotlin.system.exitProcess

/**
 * Starts a node for each organisation in [args] (PartyA, PartyB and PartyC when none is given), each reading its
 * CorDapp config from `nodes/<organisation>/cordapp.conf`, then runs the commands of standard input, one a line,
 * until `quit` or the input's end. Piped lines are echoed after the prompt, as if typed.
 */
fun main(args: Array<String>) {
    val network = Network(args.toList().ifEmpty { listOf("PartyA", "PartyB", "PartyC") }, Paths.get("nodes"))
    println("Nodes ${network.nodes.joinToString()} started; their CorDapp configs are nodes/<node>/cordapp.conf")
    println(USAGE)
    val shell = Shell(network)
    val echo = System.console() == null
    while (true) {
        print("> ")
        val line = readlnOrNull() ?: break
        if (echo) println(line)
        if (line.trim() == "quit") break
        shell.run(line)
    }
    network.close()
    exitProcess(0)
}
