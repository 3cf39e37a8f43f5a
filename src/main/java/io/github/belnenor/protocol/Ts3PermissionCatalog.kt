/*
 * Holds a fixed list of permission definitions, each with a name, a category, German and English
 * labels and optional aliases. Flags are built through the private def helper and integer
 * permissions through the int helper. A case-insensitive index over names and aliases is derived
 * from that list once, when the object initializes, and serves lookups by name. grouped() instead
 * partitions the same list by category. Because the index reads all, all must stay declared above
 * it, since object properties initialize in textual order.
 */
package io.github.belnenor.protocol

/**
 * Kuratierte, benannte Teilmenge der TS3-Berechtigungen,
 * keine vollständige Enumeration.
 */
object Ts3PermissionCatalog {

    /**
     * Entries keep the order written here, and grouped() carries that order into its per-category
     * lists. Names starting with b_ go through def and get integer false; names starting with i_
     * go through int and get integer true. Only two entries carry aliases, and each alias resolves
     * to the same definition as its entry's name.
     */
    val all: List<Ts3PermissionDef> = listOf(
        // ── Server ──────────────────────────────────────────────────────
        def("b_virtualserver_modify_name", Ts3PermissionCategory.SERVER, "Servername ändern", "Change server name"),
        def("b_virtualserver_modify_welcomemessage", Ts3PermissionCategory.SERVER, "Willkommenstext ändern", "Change welcome message"),
        def("b_virtualserver_modify_password", Ts3PermissionCategory.SERVER, "Serverpasswort ändern", "Change server password"),
        def("b_virtualserver_modify_maxclients", Ts3PermissionCategory.SERVER, "Slots ändern", "Change slot limit"),
        def("b_virtualserver_modify_hostbanner", Ts3PermissionCategory.SERVER, "Hostbanner ändern", "Change host banner"),
        def("b_virtualserver_modify_icon_id", Ts3PermissionCategory.SERVER, "Server-Icon ändern", "Change server icon"),
        def("b_virtualserver_info_view", Ts3PermissionCategory.SERVER, "Serverinfo sehen", "View server info"),

        // ── Kanäle ──────────────────────────────────────────────────────
        def("b_channel_create_permanent", Ts3PermissionCategory.CHANNEL, "Permanenten Kanal anlegen", "Create permanent channel"),
        def("b_channel_create_semi_permanent", Ts3PermissionCategory.CHANNEL, "Semi-permanenten Kanal anlegen", "Create semi-permanent channel"),
        def("b_channel_create_temporary", Ts3PermissionCategory.CHANNEL, "Temporären Kanal anlegen", "Create temporary channel"),
        def("b_channel_create_with_topic", Ts3PermissionCategory.CHANNEL, "Kanal mit Thema anlegen", "Create channel with topic"),
        def("b_channel_create_with_password", Ts3PermissionCategory.CHANNEL, "Kanal mit Passwort anlegen", "Create channel with password"),
        def("b_channel_modify_name", Ts3PermissionCategory.CHANNEL, "Kanalname ändern", "Change channel name"),
        def("b_channel_modify_topic", Ts3PermissionCategory.CHANNEL, "Kanalthema ändern", "Change channel topic"),
        def("b_channel_modify_password", Ts3PermissionCategory.CHANNEL, "Kanalpasswort ändern", "Change channel password"),
        def("b_channel_modify_maxclients", Ts3PermissionCategory.CHANNEL, "Kanal-Slots ändern", "Change channel max clients"),
        def("b_channel_delete_permanent", Ts3PermissionCategory.CHANNEL, "Permanenten Kanal löschen", "Delete permanent channel"),
        def("b_channel_delete_semi_permanent", Ts3PermissionCategory.CHANNEL, "Semi-permanenten Kanal löschen", "Delete semi-permanent channel"),
        def("b_channel_delete_temporary", Ts3PermissionCategory.CHANNEL, "Temporären Kanal löschen", "Delete temporary channel"),
        def("b_channel_join_permanent", Ts3PermissionCategory.CHANNEL, "Permanente Kanäle betreten", "Join permanent channels"),
        int("i_channel_needed_join_power", Ts3PermissionCategory.CHANNEL, "Benötigte Join-Power", "Needed join power"),
        def("b_channel_ignore_view_power", Ts3PermissionCategory.CHANNEL, "Versteckte Kanäle sehen", "Ignore channel view power"),
        def("b_channel_ignore_description_view_power", Ts3PermissionCategory.CHANNEL, "Kanalbeschreibungen trotz View-Power sehen", "Ignore channel description view power"),

        // ── Clients ─────────────────────────────────────────────────────
        def("b_client_kick_from_server", Ts3PermissionCategory.CLIENT, "Vom Server kicken", "Kick from server",
            aliases = setOf("b_client_kick_server")),
        def("b_client_kick_from_channel", Ts3PermissionCategory.CLIENT, "Aus dem Kanal kicken", "Kick from channel"),
        int("i_client_kick_from_server_power", Ts3PermissionCategory.CLIENT, "Kick-Power Server", "Server kick power"),
        int("i_client_kick_from_channel_power", Ts3PermissionCategory.CLIENT, "Kick-Power Kanal", "Channel kick power"),
        def("b_client_ban_create", Ts3PermissionCategory.CLIENT, "Bans erstellen", "Create bans"),
        int("i_client_ban_power", Ts3PermissionCategory.CLIENT, "Ban-Power", "Ban power"),
        int("i_client_ban_max_bantime", Ts3PermissionCategory.CLIENT, "Max. Ban-Dauer", "Max ban duration"),
        def("b_client_move", Ts3PermissionCategory.CLIENT, "Clients verschieben", "Move clients"),
        int("i_client_move_power", Ts3PermissionCategory.CLIENT, "Move-Power", "Move power"),
        int("i_client_poke_power", Ts3PermissionCategory.CLIENT, "Poke-Power", "Poke power"),
        int("i_client_talk_power", Ts3PermissionCategory.CLIENT, "Talk-Power", "Talk power"),
        int("i_client_needed_talk_power", Ts3PermissionCategory.CLIENT, "Benötigte Talk-Power", "Needed talk power"),
        def("b_client_ignore_antiflood", Ts3PermissionCategory.CLIENT, "Anti-Flood ignorieren", "Ignore anti-flood"),

        // ── Gruppen ──────────────────────────────────────────────────────
        def("b_virtualserver_servergroup_create", Ts3PermissionCategory.GROUP, "Servergruppe anlegen", "Create server group"),
        def("b_virtualserver_servergroup_delete", Ts3PermissionCategory.GROUP, "Servergruppe löschen", "Delete server group"),
        def("b_virtualserver_channelgroup_create", Ts3PermissionCategory.GROUP, "Kanalgruppe anlegen", "Create channel group"),
        int("i_group_modify_power", Ts3PermissionCategory.GROUP, "Gruppen ändern", "Modify group power"),
        int("i_group_needed_modify_power", Ts3PermissionCategory.GROUP, "Benötigte Gruppen-Änderung", "Needed modify power"),
        int("i_group_member_add_power", Ts3PermissionCategory.GROUP, "Mitglieder hinzufügen", "Add member power"),
        int("i_group_needed_member_add_power", Ts3PermissionCategory.GROUP, "Benötigte Add-Power", "Needed add-member power"),
        int("i_group_member_remove_power", Ts3PermissionCategory.GROUP, "Mitglieder entfernen", "Remove member power"),
        int("i_group_needed_member_remove_power", Ts3PermissionCategory.GROUP, "Benötigte Remove-Power", "Needed remove-member power"),

        // ── Dateien/Avatare ──────────────────────────────────────────────
        def("b_icon_manage", Ts3PermissionCategory.FILE, "Icons verwalten", "Manage icons"),
        def("b_client_use_avatar", Ts3PermissionCategory.FILE, "Avatar nutzen", "Use avatar",
            aliases = setOf("b_client_avatar_upload")),
        int("i_ft_file_upload_power", Ts3PermissionCategory.FILE, "Upload-Power", "File upload power"),
        int("i_ft_file_download_power", Ts3PermissionCategory.FILE, "Download-Power", "File download power"),
        int("i_ft_file_delete_power", Ts3PermissionCategory.FILE, "Datei-Lösch-Power", "File delete power"),
    )

    /**
     * Index keyed by lowercase name and lowercase alias. Entries are written in list order, each
     * name followed by its aliases. If an alias ever equalled another entry's key, the later write
     * would replace the earlier mapping without any error. For example, b_client_avatar_upload
     * maps to the b_client_use_avatar definition.
     */
    private val byName: Map<String, Ts3PermissionDef> =
        all.associateBy { it.name.lowercase() }
            .let { base ->
                buildMap {
                    // associateBy already gave one key per name, so re-putting k keeps those keys
                    // and their order before each alias is added.
                    base.forEach { (k, v) -> put(k, v); v.aliases.forEach { a -> put(a.lowercase(), v) } }
                }
            }

    /**
     * Trims and lowercases the input to match the index keys, so " B_Client_Kick_Server " finds
     * the b_client_kick_from_server definition. Unknown names return null rather than throwing.
     */
    fun byName(name: String): Ts3PermissionDef? = byName[name.trim().lowercase()]

    /**
     * Builds a new map on each call. Keys appear in order of first occurrence in all (SERVER,
     * CHANNEL, CLIENT, GROUP, FILE here), and each list keeps catalog order. A category with no
     * entries would have no key.
     */
    fun grouped(): Map<Ts3PermissionCategory, List<Ts3PermissionDef>> = all.groupBy { it.category }

    /**
     * Helper for flag permissions: integer stays at its false default and aliases defaults to
     * none.
     */
    private fun def(
        name: String, category: Ts3PermissionCategory, de: String, en: String, aliases: Set<String> = emptySet(),
    ) = Ts3PermissionDef(name, category, labelDe = de, labelEn = en, aliases = aliases)

    /**
     * Helper for integer permissions; it takes no aliases, so an integer entry that needs one must
     * be built directly.
     */
    private fun int(
        name: String, category: Ts3PermissionCategory, de: String, en: String,
    ) = Ts3PermissionDef(name, category, integer = true, labelDe = de, labelEn = en)
}
