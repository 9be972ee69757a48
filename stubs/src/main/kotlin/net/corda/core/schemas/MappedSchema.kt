// Stand-in for the node API's MappedSchema: the JPA entities that a CorDapp adds to the node's database.
package net.corda.core.schemas

/**
 * A version of a schema family, naming the entity classes the node maps into its database.
 */
open class MappedSchema(val schemaFamily: Class<*>, val version: Int, val mappedTypes: Iterable<Class<*>>)
