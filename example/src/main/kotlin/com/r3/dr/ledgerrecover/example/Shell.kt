// The example's shell: the commands a node operator gives a node's shell, and the ledger set-up of the stand-in nodes.
package com.r3.dr.ledgerrecover.example

import io.github.classgraph.ClassGraph
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.node.internal.Network
import net.corda.node.internal.Node
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

/** The commands [Shell.run] takes. */
const val USAGE = """Commands, one a line; <name> = before one keeps its result as ${'$'}<name>, and ${'$'}<name>.<property or index> reads into it:
  <node> flow start <FlowName> [<param>: <value>, ...] [&]
  record <node> <node>... [attachment <file>]
  <node> delete <txId>
  <node> transactions
  <node> stop | <node> start
  quit"""

/**
 * Runs commands, one a line, on the nodes of [network], as their operator would from their shells, and prints what
 * they return to standard output.
 */
class Shell(private val network: Network) {
    /**
     * Flows are found once, when the shell is built, by scanning com.r3.dr for non-abstract
     * FlowLogic subclasses keyed by simple name. If two flows share a simple name, the one
     * associate meets last is kept.
     */
    private val flows: Map<String, KClass<*>> = ClassGraph().enableClassInfo().acceptPackages("com.r3.dr").scan().use { scan ->
        scan.getSubclasses(FlowLogic::class.java.name).filter { !it.isAbstract }.loadClasses().associate { it.simpleName to it.kotlin }
    }

    /**
     * show writes here from a background command's completion callback, which may run on another
     * thread while the input loop reads the map in substitute.
     */
    private val variables = ConcurrentHashMap<String, Any>()

    /**
     * Runs the command of [line] and prints its result, or the class and message of the exception it ended with; a
     * line that ends in `&` runs in the background and prints its result when it ends.
     */
    fun run(line: String) {
        // A line is an assignment only if its first word is directly followed by `=`. For example,
        // "tx = record PartyA PartyB" gives variable "tx" and command "record PartyA PartyB".
        val assignment = ASSIGNMENT.matchEntire(line)
        val command = (assignment?.groupValues?.get(2) ?: line).trim()
        if (command.isEmpty()) return
        // The check runs on the command with the assignment removed. So "x = PartyA flow start F
        // &" runs in the background and stores into x when it ends.
        val background = command.endsWith("&")
        val result = try {
            execute(substitute(command.removeSuffix("&").trim()))
        } catch (e: Exception) {
            CompletableFuture.failedFuture<Any?>(e)
        }
        val variable = assignment?.groupValues?.get(1)
        if (background) {
            println("Running in the background: $command")
            // The loop returns to the prompt at once. show prints later, prefixed with "Ended:
            // <command>".
            result.whenComplete { value, error -> show("Ended: $command\n", variable, value, error) }
        } else {
            // handle completes normally on both outcomes, so join only waits and never rethrows.
            result.handle { value, error -> show("", variable, value, error) }.join()
        }
    }

    private fun execute(command: String): CompletableFuture<*> {
        val words = command.split(Regex("\\s+"))
        if (words[0] == "record") {
            // Index 0 is "record" itself, hence the test for > 0. The file is the word after
            // "attachment"; if there is none, the index error is caught and printed by run.
            val attachment = words.indexOf("attachment").takeIf { it > 0 }?.let { Files.readAllBytes(Paths.get(words[it + 1])) }
            // The nodes are the words between "record" and "attachment", and the result is the new
            // transaction's id. Example: "record PartyA PartyB attachment a.txt".
            return done(network.recordTransaction(words.drop(1).takeWhile { it != "attachment" }.map(::node), attachment).id)
        }
        val node = node(words[0])
        return when (words.getOrNull(1)) {
            "flow" -> {
                require(words.getOrNull(2) == "start" && words.size > 3) { "No such command\n$USAGE" }
                // A split limit of 5 keeps everything after the flow name as one string, spaces
                // included. So `PartyA flow start F note: "a b"` passes `note: "a b"` to
                // parseArguments.
                startFlow(node, words[3], command.split(Regex("\\s+"), 5).getOrElse(4) { "" })
            }
            "delete" -> SecureHash.parse(words[2]).let { id ->
                done(if (node.deleteTransaction(id)) "Deleted $id from $node" else "$node holds no transaction $id")
            }
            "transactions" -> done(node.transactionIds())
            "stop" -> done(node.stop())
            "start" -> done(node.start())
            else -> throw IllegalArgumentException("No such command\n$USAGE")
        }
    }

    /**
     * Wraps a synchronous result so every command yields a future that run handles alike.
     */
    private fun done(value: Any?) = CompletableFuture.completedFuture(value)

    /**
     * Nodes are matched by toString, the same text convert accepts for a Party.
     */
    private fun node(organisation: String): Node =
            network.nodes.find { it.toString() == organisation } ?: throw IllegalArgumentException("No node $organisation\n$USAGE")

    /**
     * Starts the flow [flowName] on [node] with the first public constructor that takes the parameters [arguments]
     * names, and whose other parameters have defaults.
     */
    private fun startFlow(node: Node, flowName: String, arguments: String): CompletableFuture<*> {
        val flow = flows[flowName] ?: throw IllegalArgumentException("No flow $flowName")
        val args = parseArguments(arguments)
        val misfits = mutableListOf<String>()
        for (constructor in flow.constructors.filter { it.visibility == KVisibility.PUBLIC }) {
            val parameters = constructor.parameters
            // A constructor is skipped if it lacks a parameter named in the arguments, or has a
            // required parameter they omit. callBy fills the omitted optional ones from their
            // defaults.
            if (!parameters.map { it.name }.containsAll(args.keys) || parameters.any { !it.isOptional && it.name !in args }) continue
            val values = try {
                parameters.filter { it.name in args }.associateWith { convert(args.getValue(it.name!!), it.type) }
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException marks a misfit here; the next constructor is then
                // tried.
                misfits += e.message.toString()
                continue
            }
            // The first constructor whose values all convert is used, so constructor order decides
            // between two that fit.
            return node.startFlow(constructor.callBy(values) as FlowLogic<*>)
        }
        // Example: "No constructor of F takes (party): No node PartyX ..." lists each conversion
        // failure.
        throw IllegalArgumentException("No constructor of $flowName takes (${args.keys.joinToString()})${misfits.joinToString("") { ": $it" }}")
    }

    /** Converts [value], a string or a list of values, to [type]. */
    private fun convert(value: Any, type: KType): Any {
        val kind = type.classifier as KClass<*>
        if (value is List<*>) {
            // Each item is converted to the single type argument, so `ids: [u1, u2]` for a
            // Set<UUID> yields two UUIDs; nested lists recurse.
            val items = value.map { convert(it!!, type.arguments.single().type!!) }
            return when (kind) {
                List::class, Collection::class, Iterable::class -> items
                Set::class -> items.toSet()
                else -> throw IllegalArgumentException("A list is no ${kind.simpleName}")
            }
        }
        // parseArguments yields only strings and lists, so a non-list value is a String here.
        val text = value as String
        return when {
            kind == String::class -> text
            // A Party is given by node name. An unknown name throws IllegalArgumentException,
            // which startFlow counts as a misfit.
            kind == Party::class -> node(text).party
            kind == UUID::class -> UUID.fromString(text)
            // Accepts only "true" or "false" exactly; anything else throws
            // IllegalArgumentException.
            kind == Boolean::class -> text.toBooleanStrict()
            // Enum constants match by exact, case-sensitive name.
            kind.java.isEnum -> kind.java.enumConstants.find { (it as Enum<*>).name == text }
                    ?: throw IllegalArgumentException("$text is no ${kind.simpleName}")
            else -> throw IllegalArgumentException("$text cannot be a ${kind.simpleName}")
        }
    }

    /** Replaces each `$variable[.property or index...]` in [command] with the text of what it stands for. */
    private fun substitute(command: String) = REFERENCE.replace(command) { match ->
        match.groupValues[2].split('.').drop(1).fold(variables[match.groupValues[1]]
                ?: throw IllegalArgumentException("No variable ${match.groupValues[1]}")) { value: Any?, step ->
            if (value is List<*> && step.all(Char::isDigit)) value[step.toInt()]
            else value!!::class.memberProperties.find { it.name == step }?.getter?.call(value)
                    ?: throw IllegalArgumentException("${match.value}: no $step")
        }.toString()
    }

    private fun show(heading: String, variable: String?, value: Any?, error: Throwable?) {
        if (error != null) {
            // The cause chain is followed only through the three wrapper kinds. For example,
            // CompletionException over InvocationTargetException over IllegalStateException prints
            // the IllegalStateException. A wrapper with no cause is printed itself.
            val cause = generateSequence(error) { e ->
                e.cause.takeIf { e is CompletionException || e is ExecutionException || e is InvocationTargetException }
            }.last()
            return println("$heading${cause.javaClass.name}: ${cause.message}")
        }
        // Failures and null results store nothing, so an earlier value under the same name stays.
        if (variable != null && value != null) variables[variable] = value
        println(heading + when (value) {
            is Collection<*> -> value.ifEmpty { listOf("(none)") }.joinToString("\n")
            Unit -> "Done"
            else -> value
        })
    }

    private companion object {
        val ASSIGNMENT = Regex("""\s*(\w+)\s*=(.*)""")
        /**
         * Group 1 is the variable name and group 2 the dotted path. \w admits digits, so "$ids.0"
         * indexes a list and "$tx.id" reads a property.
         */
        val REFERENCE = Regex("""\$(\w+)((?:\.\w+)*)""")
        /**
         * A token is one of three things: a quoted string with its quotes, a single bracket or
         * comma, or a run of other non-space text. A colon does not split, so "ids:" and "ids:x"
         * are single tokens.
         */
        val TOKEN = Regex(""""[^"]*"|[\[\],]|[^\s\[\],"]+""")

        /** Parses `<param>: <value>, ...`, where a value is a word, a quoted string, or a list `[<value>, ...]`. */
        fun parseArguments(text: String): Map<String, Any> {
            val tokens = ArrayDeque(TOKEN.findAll(text).map { it.value }.toList())
            // Keeps the given order for startFlow's message; a repeated name keeps its last value.
            val args = linkedMapOf<String, Any>()
            while (tokens.isNotEmpty()) {
                val head = tokens.removeFirst()
                require(':' in head) { "Expected <param>: <value> at $head" }
                // A value glued to the colon, as in "x:1", is taken whole; otherwise it is parsed
                // from the following tokens. A quote ends a glued word, so `x:"a"` reads "x:" and
                // then "a".
                args[head.substringBefore(':')] = head.substringAfter(':').ifEmpty { null } ?: value(tokens)
                // A trailing comma is accepted, because the loop then ends on empty input.
                if (tokens.isNotEmpty()) require(tokens.removeFirst() == ",") { "Expected a comma after ${head.substringBefore(':')}" }
            }
            return args
        }

        private fun value(tokens: ArrayDeque<String>): Any {
            val token = tokens.removeFirstOrNull() ?: throw IllegalArgumentException("A value is missing")
            // Rejects input such as "x: ," or "[, a]".
            require(token != "," && token != "]") { "A value is missing before $token" }
            if (token != "[") return token.removeSurrounding("\"")
            val items = mutableListOf<Any>()
            // Commas between items are optional, so "[a b]" gives two items. A list left unclosed
            // runs out of tokens and fails with "A value is missing".
            while (tokens.firstOrNull() != "]") {
                items += value(tokens)
                if (tokens.firstOrNull() == ",") tokens.removeFirst()
            }
            tokens.removeFirst()
            return items
        }
    }
}
