/*
 * Builds an in-memory model of app navigation and converts it back to maps: a list of
 * destinations, each holding one or more states told apart by state type. A Navigation is filled
 * in one of three ways: from a configuration looked up by id through Core.configurationCore, from
 * raw maps, or from ready-made destinations. Map input flows through Destination.mapToDestination,
 * which hands each state map to State.mapToState. toConfiguration walks the same tree back into
 * maps, using the keys the parsers read for target, observe and states. Destinations and states
 * are mutable, and a destination's setters change every state it holds.
 */
package com.velrotor.core

/**
 * Navigation points within the app, divided into destinations and states
 */

class Navigation {

    var destinations = mutableListOf<Destination>()

    // Constructors
    constructor(id: String) {
        // Leaves destinations empty when no configuration has this id or when it has no
        // "Navigation" option.
        navigationPoints(id)
    }

    constructor(destinations: Collection<Destination>) {
        this.destinations.addAll(destinations)
    }

    constructor(targets: List<Map<String, Any?>>) {
        navigationPoints(targets)
    }

    // Generate navigation points from the configuration with the given id
    private fun navigationPoints(id: String) {
        Core.configurationCore.configurationWithId(id)?.let { config ->
            Core.configurationCore.getOptionProperty("Navigation", config)?.let {
                // Hands the option value to the map-based overload, which parses each entry.
                navigationPoints(it as List<Map<String, Any>>)
            }
        }
    }

    // Generate navigation points from navigation point maps
    private fun navigationPoints(targets: List<Map<String, Any?>>) {
        // mapNotNull drops entries without a usable "NavigationPoint", so the list can end up
        // shorter than targets. Input order is kept.
        destinations.addAll(targets.mapNotNull { Destination.mapToDestination(it) })
    }

    fun toConfiguration(): List<Map<String, Any?>> = destinations.map { it.toConfiguration() }

    // Nested classes
    data class Destination (
        val target: String,
        var observe: String?,
        val states: MutableList<State> = mutableListOf(),
        val not_selectable: Boolean = false
    ) {

        constructor(target: String) : this(target, null)

        /**
         * Returns the first state of the requested type, or else the first state. With no states
         * at all, states[0] throws IndexOutOfBoundsException.
         */
        fun getState(stateType: StateType): State = states.find { it.stateType == stateType } ?: states[0]

        fun addState(state: State) {
            states.add(state)
        }

        fun setText(text: String) {
            states.forEach { state ->
                state.text = text
            }
        }

        fun setIcon(icon: String?) {
            states.forEach { state ->
                state.icon = icon
            }
        }

        /**
         * Fills only states whose icon is null or empty, so per-state icons survive. For example,
         * states with icons "a" and "" given "b" end up as "a" and "b".
         */
        fun setIconIfMissing(icon: String?) {
            states.forEach { state ->
                if (state.icon.isNullOrEmpty()) {
                    state.icon = icon
                }
            }
        }

        fun setColor(color: String?) {
            states.forEach { state ->
                state.color = color
            }
        }

        /**
         * Like setIconIfMissing, this keeps colors that are already non-empty.
         */
        fun setColorIfMissing(color: String?) {
            states.forEach { state ->
                if (state.color.isNullOrEmpty()) {
                    state.color = color
                }
            }
        }

        fun toConfiguration(): Map<String, Any?> {
            val configuration = mutableMapOf<String, Any>()

            configuration["NavigationPoint"] = target
            observe?.let {
                configuration["Observe"] = it
            }
            // not_selectable is written as the string "true" or "false", not as a Boolean.
            configuration["not_selectable"] = not_selectable.toString()

            val array = mutableListOf<Map<String, Any?>>()
            states.forEach { state ->
                array.add(state.toConfiguration())
            }
            // States are written in list order, so the first state stays the fallback used by
            // getState.
            configuration["States"] = array

            return configuration
        }

        companion object {
            /**
             * Returns null when "NavigationPoint" is missing or null. Otherwise the target is its
             * toString, so non-string values are accepted.
             */
            fun mapToDestination(item: Map<String, Any?>): Destination? {
                val states = mutableListOf<State>()
                var observe: String? = null

                (item["NavigationPoint"])?.let { target ->
                    val text = item["Text"] as String? ?: ""
                    val color = item["Color"] as String?
                    val icon = item["Icon"] as String?
                    val extras = item["Extras"] as Map<String, Any>? ?: emptyMap()

                    // With a "States" list, the destination-level Text, Color, Icon and Extras act
                    // as defaults for each state. They go into the map first, and then every key
                    // of the state element is copied over them, so the state's own values win. For
                    // example, destination Color "red" and a state Color "blue" give "blue", while
                    // a state without Color gets "red".
                    item["States"]?.let { list ->
                        (list as List<Map<String, Any>>).forEach { element ->
                            val map = mutableMapOf<String, Any>()

                            // Text defaults to "", so an empty destination text is never passed
                            // down. Color and icon are passed down whenever they are non-null.
                            if (!text.isNullOrEmpty()) {
                                map["Text"] = text
                            }
                            if (color != null) {
                                map["Color"] = color
                            }
                            if (icon != null) {
                                map["Icon"] = icon
                            }
                            if (extras.any()) {
                                // Destination extras are merged into the state's own extras
                                val stateExtras = element["Extras"] as MutableMap<String, Any>? ?: mutableMapOf()
                                stateExtras.putAll(extras)
                                map["Extras"] = stateExtras
                            }
                            element.forEach { (key, value) ->
                                map[key] = value
                            }
                            states.add(State.mapToState(map))
                        }
                    } ?: run {
                        // Without "States", a single DEFAULT state is built from the destination
                        // fields, with text "" when none was given.
                        states.add(
                            State(
                                StateType.DEFAULT,
                                text,
                                icon,
                                color,
                                null,
                                extras
                            )
                        )
                    }

                    // Observe is read only once a target exists. It is optional and stays null
                    // when absent.
                    observe = item["Observe"] as String?

                    return Destination(target = target.toString(), observe = observe, states = states)
                }
                return null
            }
        }
    }

    enum class StateType {
        DEFAULT,
        INACTIVE,
        SELECTED;

        /**
         * These capitalized names are the exact "Type" strings that mapToState matches when
         * parsing.
         */
        override fun toString(): String = when (this) {
            DEFAULT -> "Default"
            INACTIVE -> "Inactive"
            SELECTED -> "Selected"
        }
    }

    data class State (
        val stateType: StateType,
        var text: String?,
        var icon: String?,
        var color: String?,
        var matches: String?,
        val extras: Map<String, Any?>
    ) {

        /**
         * The convenience constructors fill the omitted trailing fields with null, and extras with
         * an empty map.
         */
        constructor(stateType: StateType, text: String) : this(stateType, text, null, null, null, emptyMap())

        constructor(stateType: StateType, text: String, icon: String?) : this(stateType, text, icon, null, null, emptyMap())

        constructor(stateType: StateType, text: String, icon: String?, color: String?) : this(stateType, text, icon, color, null, emptyMap())

        constructor(stateType: StateType, text: String, icon: String?, color: String?, matches: String?) : this(stateType, text, icon, color, matches, emptyMap())

        /**
         * Clone a state to a new state, setting a new type for the cloned state.
         */
        fun cloneAs(stateType: StateType): State {
            // Cloning goes through the map form, so the clone gets the same text, icon, color and
            // matches. A non-empty extras map is passed through by reference rather than copied.
            val state = stateToMap(this).toMutableMap()
            // Overwrites only the type entry, so the clone differs from the original in stateType
            // alone.
            state["Type"] = stateType.toString()
            return mapToState(state)
        }

        fun toConfiguration(): Map<String, Any?> {
            val configuration = mutableMapOf<String, Any>()

            configuration["Type"] = stateType.toString()
            text?.let { configuration["Text"] = it }
            icon?.let { configuration["Icon"] = it }
            color?.let { configuration["Color"] = it }
            // matches is stored under the key "Match", which is the key mapToState reads it back
            // from.
            matches?.let { configuration["Match"] = it }
            // Empty extras are left out, and they parse back as an empty map.
            if (extras.any()) {
                configuration["Extras"] = extras
            }

            return configuration.toMap()
        }

        companion object {
            /**
             * Create a new state, extracting information about the map passed to the function.
             * @param configuration Map defining a state.
             * @return A new state, extracted and generated from the passed [Map].
             */
            fun mapToState(configuration: Map<String, Any?>): State {
                var stateType = StateType.DEFAULT
                var text: String? = null
                var icon: String? = null
                var color: String? = null
                var matches: String? = null
                var extras = mapOf<String, Any>()

                // Unknown keys are ignored. A "Type" other than exactly "Inactive" or "Selected"
                // leaves DEFAULT, and the comparison is case-sensitive.
                configuration.forEach { (key, value) ->
                    when (key) {
                        "Type" -> {
                            if (value == "Inactive") {
                                stateType = StateType.INACTIVE
                            } else if (value == "Selected") {
                                stateType = StateType.SELECTED
                            }
                        }
                        "Text" -> text = value as String?
                        "Icon" -> icon = value as String?
                        "Color" -> color = value as String?
                        "Match" -> matches = value as String?
                        "Extras" -> extras = value as Map<String, Any>? ?: emptyMap()
                    }
                }

                return State(
                    stateType = stateType,
                    text = text,
                    icon = icon,
                    color = color,
                    matches = matches,
                    extras = extras
                )
            }

            /**
             * Present a [State] object as a [Map].
             * @param state The [State] to convert.
             * @return A [Map] defining the presented State.
             */
            fun stateToMap(state: State): Map<String, Any?> {
                // Uses the same keys and omission rules as toConfiguration, so mapToState reads
                // either form back into an equal State.
                val map = mutableMapOf<String, Any>()
                map["Type"] = state.stateType.toString()
                state.text?.let { map["Text"] = it }
                state.icon?.let { map["Icon"] = it }
                state.color?.let { map["Color"] = it }
                state.matches?.let { map["Match"] = it }
                if (state.extras.any()) {
                    map["Extras"] = state.extras
                }

                return map.toMap()
            }
        }
    }
}
