/*
 * Supplies release highlights for an update dialog from two sources: a bundled table of short
 * lines per version name in German and English, and raw changelog text that is cleaned into plain
 * lines. For bundled notes, languageKey reduces the app or system language to "de" or "en",
 * itemsFor picks that list from the table with an English fallback, and bodyFor joins it into one
 * newline-separated string or null. For raw text, parseChangelogBody strips headings and bullet
 * markers and caps the size, and itemsFromBody splits the result back into a list. All data here
 * is immutable, so the functions share no mutable state and need no call order.
 */
package io.github.belnenor.app.update

import java.util.Locale

/**
 * Localized highlights shown in the update dialog. Keyed by version name, then
 * UI language ("de" or others→en). Plain lines (no "- " prefix).
 * Bodies written as "- " bullet lines are read by [itemsFromBody].
 */
object ReleaseNotes {

    /** version name → language key (de | en) → bullet list. */
    private val ENTRIES: Map<String, Map<String, List<String>>> = mapOf(
        "2.9.9" to mapOf(
            "de" to listOf(
                "Einstellungen wieder als klassische Listen-Ansicht",
                "Kanäle nach Privilege-Key / Gruppenrechten werden nachgeladen",
                "Join-Sounds spielen nicht mehr mehrfach beim Connect",
            ),
            "en" to listOf(
                "Settings restored to classic list layout",
                "Channels reload after privilege key / group rights",
                "Join sounds no longer spam on connect subscribe",
            ),
        ),
        "2.9.8" to mapOf(
            "de" to listOf(
                "Kanäle nach Privilege-Key / Gruppenrechten werden nachgeladen",
                "Join-Sounds spielen nicht mehr mehrfach beim Connect",
                "Build/Version auf 2.9.8 erhöht",
            ),
            "en" to listOf(
                "Channels reload after privilege key / group rights",
                "Join sounds no longer spam on connect subscribe",
                "Build/version bumped to 2.9.8",
            ),
        ),
        "2.9.7" to mapOf(
            "de" to listOf(
                "Welcome-Screen beim Erststart: Login, Registrieren, Weiter ohne Login",
                "Build/Version auf 2.9.7 erhöht",
                "Release-APK signiert; stabile Sideload-Updates",
            ),
            "en" to listOf(
                "First-run welcome: Login, Register, Continue without login",
                "Build/version bumped to 2.9.7",
                "Release APK signed; stable sideload updates",
            ),
        ),
        "2.9.6" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.9.6 erhöht",
                "Persisch: Strings vollständig, Android-Auto-Hilfe ergänzt",
                "UI: schlichter Matcha/Ink-Look, weniger Karten",
            ),
            "en" to listOf(
                "Build/version bumped to 2.9.6",
                "Persian: complete strings, Android Auto help added",
                "UI: calmer matcha/ink look, fewer cards",
            ),
        ),
        "2.9.5" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.9.5 erhöht",
                "Neue Sprache: Persisch (فارسی)",
            ),
            "en" to listOf(
                "Build/version bumped to 2.9.5",
                "New language: Persian (فارسی)",
            ),
        ),
        "2.9.4" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.9.4 erhöht",
                "Forum-Login: Signaturprüfung blockiert die Anmeldung nicht mehr",
            ),
            "en" to listOf(
                "Build/version bumped to 2.9.4",
                "Forum login: signature check no longer blocks sign-in",
            ),
        ),
        "2.9.3" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.9.3 erhöht",
                "Widget: Favorit wählen, aktueller Kanal und Away",
                "Mikrofon-Gerät wählen, wenn Bluetooth und Kabel sich beißen",
                "Ban per Unique ID oder IP, auch wenn der Client offline ist",
                "Lokale Aufnahme: eigenes Mikrofon oder Kanal-Mix",
            ),
            "en" to listOf(
                "Build/version bumped to 2.9.3",
                "Widget: pick a favorite, current channel, and away",
                "Microphone picker when Bluetooth and cable both appear",
                "Ban by Unique ID or IP even if the client is offline",
                "Local recording: own microphone or channel mix",
            ),
        ),
        "2.9.2" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.9.2 erhöht",
                "Versteckte Kanäle ohne View-Rechte unsichtbar",
                "App beenden stoppt Verbindung und Hintergrunddienst",
            ),
            "en" to listOf(
                "Build/version bumped to 2.9.2",
                "Hidden channels stay invisible without view rights",
                "Closing the app disconnects and stops the background service",
            ),
        ),
        "2.9.1" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.9.1 erhöht",
                "Homescreen-Widget: alles sichtbar (kompakter, kürzere Buttons)",
            ),
            "en" to listOf(
                "Build/version bumped to 2.9.1",
                "Home screen widget: contents fit without clipping",
            ),
        ),
        "2.9.0" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.9.0 erhöht",
                "Homescreen-Widget: Verbinden, Mute, PTT und Trennen",
                "Soundpack: originale TeamSpeak-3-Ansagen (weiblich und männlich)",
            ),
            "en" to listOf(
                "Build/version bumped to 2.9.0",
                "Home screen widget: connect, mute, PTT, and disconnect",
                "Sound pack: original TeamSpeak 3 announcements (female and male)",
            ),
        ),
        "2.8.13" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.13 erhöht",
                "Homescreen-Widget: Verbinden, Mute, PTT und Trennen",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.13",
                "Home screen widget: connect, mute, PTT, and disconnect",
            ),
        ),
        "2.8.12" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.12 erhöht",
                "Soundpack: originale TeamSpeak-3-Ansagen (weiblich und männlich)",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.12",
                "Sound pack: original TeamSpeak 3 announcements (female and male)",
            ),
        ),
        "2.8.11" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.11 erhöht",
                "Soundpack: eingebaute Sounds für Connect, Chat, PTT und Benutzer-Ereignisse",
                "Benutzer-Liste kompakter (Avatar, Detailzeile, Abstände)",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.11",
                "Sound pack: bundled sounds for connect, chat, PTT, and user events",
                "Users tab: more compact rows (avatar, detail line, spacing)",
            ),
        ),
        "2.8.10" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.10 erhöht",
                "Forum-PMs: Push im Hintergrund (WorkManager, nur eingeloggt)",
                "Webliste: Filter Region/Slots/Online; Favorit ohne Connect",
                "Abzeichen: Langdruck mit Name, Beschreibung, Erwerbsdatum",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.10",
                "Forum PMs: background push (WorkManager, logged in only)",
                "Weblist: region/slots/online filters; favorite without connect",
                "Badges: long-press shows name, description, acquisition date",
            ),
        ),
        "2.8.9" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.9 erhöht",
                "Video-Notification: Du sendest Kamera/Bildschirm mit Qualitäts-Chip",
                "Hoster-Logs im In-App-Browser; Laufzeit und Neustart-Countdown",
                "Auto-Reconnect nach Hoster-Neustart für Favoriten-Server",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.9",
                "Video notification: sending camera/screen with quality chip",
                "Hoster logs in in-app browser; uptime and restart countdown",
                "Auto-reconnect after hoster restart for favorite servers",
            ),
        ),
        "2.8.8" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.8 erhöht",
                "Connect: Forum-Handshake-Erneuerung mit Statusmeldung",
                "Whisper-Listen: Kanal-Kontextmenü und Gruppenziele",
                "Offline-Kanalcache: Zeitstempel im Banner",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.8",
                "Connect: forum handshake renewal status message",
                "Whisper lists: channel context menu and group targets",
                "Offline channel cache: timestamp in banner",
            ),
        ),
        "2.8.7" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.7 erhöht",
                "Whisper-Listen: gespeicherte Multi-Target-Listen pro Server",
                "Datei-Transfer: Resume für Upload/Download mit Fortschritt",
                "Offline-Kanalcache: letzte Kanalstruktur bleibt bei Reconnect sichtbar",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.7",
                "Whisper lists: saved multi-target presets per server",
                "File transfer: resume uploads/downloads with progress",
                "Offline channel cache: last channel tree visible while reconnecting",
            ),
        ),
        "2.8.6" to mapOf(
            "de" to listOf(
                "Forum-Handshake: abgelaufene Voice-Anmeldung wird erkannt und erneuert",
                "myGreenTeaSpeak: Status-Banner und Handshake-Erneuerung",
                "Remote-Video: Bild-in-Bild und Vollbild beim Zuschauen",
                "Webcam: echte lokale Vorschau während des Sendens",
                "Startseite: Hoster-Server-Karte mit One-Tap-Connect",
                "Premium/Hoster: Ablauf-Warnung mit Shop-Link",
                "Forum-Posteingang: neue Konversation starten",
                "Chat: BBCode (fett, kursiv, Farbe, Links)",
            ),
            "en" to listOf(
                "Forum handshake: detect and renew expired voice login proof",
                "myGreenTeaSpeak: status banner and handshake renewal",
                "Remote video: picture-in-picture and fullscreen while watching",
                "Webcam: real local preview while broadcasting",
                "Home screen: hoster server card with one-tap connect",
                "Premium/hoster: expiry warning with shop link",
                "Forum inbox: start a new conversation",
                "Chat: BBCode (bold, italic, color, links)",
            ),
        ),
        "2.8.5" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.5 erhöht",
                "Kanal-Abo pro Kanal im Kontextmenü (subscribe/unsubscribe)",
                "Chat-Verlauf wird pro Server und Konversation lokal gespeichert",
                "Hintergrund-PTT-Overlay über anderen Apps",
                "Android Auto: Kanalliste zum Beitreten",
                "Hoster-Panel: Server-Neustart-Button",
                "Maximal zwei Live-Server-Verbindungen gleichzeitig",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.5",
                "Per-channel subscribe in the channel context menu",
                "Chat history stored locally per server and conversation",
                "Background PTT overlay over other apps",
                "Android Auto: channel list to join channels",
                "Hoster panel: server restart button",
                "At most two live server connections at once",
            ),
        ),
        "2.8.4" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.4 erhöht",
                "Fremdsoftware: TS3- und TS6-Server schalten automatisch den passenden UI-Stil und die Version 3.?.? bzw. 6.?.? made by GreenTeaSpeak",
                "Kamera- und Bildschirmübertragungen anderer kannst du sehen, auswählen und anschauen",
                "Neue Server-Info-Detailseite mit Uptime, Slots, Ping, Paketverlust, Codec, Region und Security-Level",
                "Identity-Manager: mehrere Identitäten pro Server anlegen und wechseln",
                "Security-Level jeder Identität wird angezeigt",
                "Kontakt-Favoriten: Nutzer mit Status speichern und bei Online-Status direkt zum User springen",
                "Kick auf einigen Servern behoben: broadcastvideojoin sendet nur bid; bt wird protocol-seitig validiert (kein high mehr auf dem Wire)",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.4",
                "Third-party unlock: TS3 and TS6 servers auto-switch UI style and show version 3.?.? or 6.?.? made by GreenTeaSpeak",
                "You can see, pick and watch other clients' camera and screen shares",
                "New server info detail view with uptime, slots, ping, packet loss, codec, region and security level",
                "Identity manager: create and switch multiple identities per server",
                "Shows security level for each identity",
                "Contact favorites: save users with presence status and jump to them when online",
                "Fixed kicks on some servers: broadcastvideojoin sends bid only; bt is validated at protocol layer (no high on the wire)",
            ),
        ),
        "2.8.3" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.3 erhöht",
                "UI-Designs (Normal, TeamSpeak 3, TeamSpeak 6) sind deutlich sichtbarer",
                "Android Auto: klarere Zustandsanzeige, One-Tap-Reconnect, reduzierte Fahransicht",
                "Bluetooth-Mikrofon robuster: SCO/BLE wird vor A2DP bevorzugt",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.3",
                "UI designs (Normal, TeamSpeak 3, TeamSpeak 6) are now much more distinct",
                "Android Auto: clearer status, one-tap reconnect, reduced driving-safe surface",
                "Bluetooth microphone routing is more robust: SCO/BLE is preferred over A2DP",
            ),
        ),
        "2.8.2" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.2 erhöht",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.2",
            ),
        ),
        "2.8.1" to mapOf(
            "de" to listOf(
                "Build/Version auf 2.8.1 erhöht",
            ),
            "en" to listOf(
                "Build/version bumped to 2.8.1",
            ),
        ),
        "2.8.0" to mapOf(
            "de" to listOf(
                "Version 2.8.0 überall: Handshake, Einstellungen, GTS-Android-Clientzeilen",
                "Fremde Kamera- und Bildschirmübertragungen werden angezeigt",
            ),
            "en" to listOf(
                "Version 2.8.0 everywhere: handshake, settings, GTS Android client rows",
                "Incoming camera and screen shares are shown",
            ),
        ),
        "2.7.10" to mapOf(
            "de" to listOf(
                "Fremde Kamera- und Bildschirmübertragungen werden angezeigt (Banner, Toast, Chat, Icon)",
            ),
            "en" to listOf(
                "Incoming camera and screen shares are shown (banner, toast, chat, client icon)",
            ),
        ),
        "2.7.9" to mapOf(
            "de" to listOf(
                "Webcam: Kamera wechseln, Auflösung und Bitrate wählen, Taschenlampe an der Rückkamera",
            ),
            "en" to listOf(
                "Webcam: switch camera, pick resolution and bitrate, torch on the rear camera",
            ),
        ),
        "2.7.8" to mapOf(
            "de" to listOf(
                "Client-Version überall zur Laufzeit aktuell (Handshake, Serverliste, Einstellungen)",
                "Kompaktere Server-Kopfzeile mit kleinem Lizenz-Chip",
            ),
            "en" to listOf(
                "Client version always current at runtime (handshake, server list, settings)",
                "More compact server header with a small license chip",
            ),
        ),
        "2.7.7" to mapOf(
            "de" to listOf(
                "GreenTeaSpeak-Serverlizenz (NPG, CGL, AGHP) wird in der Server-Kopfzeile angezeigt",
            ),
            "en" to listOf(
                "GreenTeaSpeak server license (NPG, CGL, AGHP) shown in the server header",
            ),
        ),
        "2.7.6" to mapOf(
            "de" to listOf(
                "Versionsanzeige überall synchron (Einstellungen, Server, Forum-API)",
            ),
            "en" to listOf(
                "Version label synced everywhere (settings, server, forum API)",
            ),
        ),
        "2.7.5" to mapOf(
            "de" to listOf(
                "Größere Server-Kopfzeile mit besser sichtbarem Lizenz-Badge",
            ),
            "en" to listOf(
                "Larger server header with a more visible license badge",
            ),
        ),
        "2.7.4" to mapOf(
            "de" to listOf(
                "myGreenTeaSpeak-Login bleibt dauerhaft eingeloggt",
                "GreenTeaSpeak-Serverlizenz in der Server-Kopfzeile (NPG, CGL, AGHP)",
            ),
            "en" to listOf(
                "myGreenTeaSpeak login stays signed in",
                "GreenTeaSpeak server license in the server header (NPG, CGL, AGHP)",
            ),
        ),
        "2.7.3" to mapOf(
            "de" to listOf(
                "GreenTeaSpeak-Serverlizenz in der Server-Kopfzeile (NPG, CGL, AGHP)",
            ),
            "en" to listOf(
                "GreenTeaSpeak server license in the server header (NPG, CGL, AGHP)",
            ),
        ),
        "2.7.2" to mapOf(
            "de" to listOf(
                "SOCKS5-Proxy für ländergesperrte Server (Weitere Optionen)",
                "Server hinzufügen: übersichtlicheres Formular",
                "Kanal- und Client-Icons vom Server werden korrekt angezeigt",
            ),
            "en" to listOf(
                "SOCKS5 proxy for geo-blocked servers (More options)",
                "Add server: clearer form layout",
                "Channel and client icons from the server display correctly",
            ),
        ),
        "2.7.2b" to mapOf(
            "de" to listOf("Server hinzufügen: übersichtlicheres Formular"),
            "en" to listOf("Add server: clearer form layout"),
        ),
        "2.7.2a" to mapOf(
            "de" to listOf(
                "Kanal- und Client-Icons vom Server werden korrekt angezeigt",
                "Identität importieren: .ini-Datei auswählen",
                "Banliste kann in den Einstellungen ausgeblendet werden",
            ),
            "en" to listOf(
                "Channel and client icons from the server display correctly",
                "Import identity: pick a .ini file",
                "Ban list can be hidden in settings",
            ),
        ),
        "2.7.1" to mapOf(
            "de" to listOf(
                "Multi-Server-Tabs: zweiter Server hört im Hintergrund weiter (♫)",
            ),
            "en" to listOf(
                "Multi-server tabs: second server keeps playing in the background (♫)",
            ),
        ),
        "2.7.0" to mapOf(
            "de" to listOf(
                "Webliste zeigt alle Server aus der API",
                "Kein Android-Auto-Popup mehr nach Update",
                "TeamSpeak-6-Server mit Fremdsoftware-Einstellung",
            ),
            "en" to listOf(
                "Weblist shows all servers from the API",
                "No more Android Auto popup after updates",
                "TeamSpeak 6 servers via third-party software setting",
            ),
        ),
        "2.6.12" to mapOf(
            "de" to listOf(
                "Webliste zeigt wieder alle Server aus der API",
            ),
            "en" to listOf(
                "Weblist shows all servers from the API again",
            ),
        ),
        "2.6.11" to mapOf(
            "de" to listOf(
                "Kein Android-Auto-Popup mehr nach Update oder Tutorial",
                "Webliste: GTS-Community-Server wieder sichtbar, fremde TS-Server weiter ausgeblendet",
            ),
            "en" to listOf(
                "No more Android Auto popup after updates or the tutorial",
                "Weblist: GTS community servers visible again, foreign TS servers still hidden",
            ),
        ),
        "2.6.10" to mapOf(
            "de" to listOf(
                "Tutorial: als Nächstes Android Auto, dann Webliste",
                "Startseite zeigt den Knopf Webliste",
            ),
            "en" to listOf(
                "Tutorial: Android Auto next, then Weblist",
                "Home screen button is labeled Weblist",
            ),
        ),
        "2.6.9" to mapOf(
            "de" to listOf(
                "Weblist zeigt nur Server mit GreenTeaSpeak im Namen",
            ),
            "en" to listOf(
                "Weblist shows only servers named GreenTeaSpeak",
            ),
        ),
        "2.6.8" to mapOf(
            "de" to listOf(
                "Fremdsoftware: auch TeamSpeak-6-Server",
            ),
            "en" to listOf(
                "Third-party unlock: TeamSpeak 6 servers too",
            ),
        ),
        "2.6.7" to mapOf(
            "de" to listOf(
                "Tutorial erklärt Android Auto",
                "Nach jedem Update erscheint die Android-Auto-Hilfe",
            ),
            "en" to listOf(
                "Tutorial covers Android Auto",
                "Android Auto help pops up after every update",
            ),
        ),
        "2.6.6" to mapOf(
            "de" to listOf(
                "Android Auto erscheint wieder (Standard an + Einrichtungs-Hilfe)",
            ),
            "en" to listOf(
                "Android Auto shows again (on by default + setup help)",
            ),
        ),
        "2.6.5" to mapOf(
            "de" to listOf(
                "Banliste: aktive Bans anzeigen und entbannen",
            ),
            "en" to listOf(
                "Ban list: view active bans and unban",
            ),
        ),
        "2.6.4" to mapOf(
            "de" to listOf(
                "Android Auto: aus dem Auto mit Favoriten verbinden (nicht nur Status)",
                "Einstellung unter System: Android Auto muss eingeschaltet sein",
            ),
            "en" to listOf(
                "Android Auto: connect to favorites from the car (not status-only)",
                "Settings → System: Android Auto must be turned on to use it",
            ),
        ),
        "2.6.3" to mapOf(
            "de" to listOf(
                "Server-Steuerung in den Einstellungen: Hoster/Staff können Server starten und stoppen",
            ),
            "en" to listOf(
                "Server control in Settings: hosters/staff can start and stop servers",
            ),
        ),
        "2.6.2" to mapOf(
            "de" to listOf(
                "Client zeigt und meldet wieder 2.6.2 (nicht mehr 2.6.0 am Server)",
                "Forum-Antworten: korrekte Unterhaltungs-URL und Formular-POST mit CSRF",
            ),
            "en" to listOf(
                "Client shows and reports 2.6.2 again (no more 2.6.0 on the server)",
                "Forum replies: correct conversation URL and CSRF form POST",
            ),
        ),
        "2.6.1" to mapOf(
            "de" to listOf(
                "Native Forum-Posteingang: Unterhaltungen lesen und beantworten",
                "Badge oder myGreenTeaSpeak öffnet die Inbox direkt in der App",
                "Tutorial erklärt, wie der Posteingang funktioniert",
            ),
            "en" to listOf(
                "Native forum inbox: read and reply to conversations",
                "Badge or myGreenTeaSpeak opens the inbox in the app",
                "Tutorial covers how the inbox works",
            ),
        ),
        "2.6.0" to mapOf(
            "de" to listOf(
                "Benutzer-Liste übersichtlicher: mehr Platz für Namen, kompakte Aktionen",
                "Abgelaufener Forum-Login blockiert die Verbindung nicht mehr",
                "myGreenTeaSpeak-Bereich neu aufgebaut",
            ),
            "en" to listOf(
                "Users list clearer: more room for names, compact actions",
                "Expired forum login no longer blocks connecting",
                "myGreenTeaSpeak account screen rebuilt",
            ),
        ),
        "2.5.10" to mapOf(
            "de" to listOf(
                "Abgelaufener Forum-Login blockiert die Verbindung nicht mehr",
                "myGreenTeaSpeak-Bereich neu aufgebaut",
            ),
            "en" to listOf(
                "Expired forum login no longer blocks connecting",
                "myGreenTeaSpeak account screen rebuilt",
            ),
        ),
        "2.5.9" to mapOf(
            "de" to listOf(
                "Trennen hängt nicht mehr auf der Startseite",
                "User gedrückt halten zeigt das volle Menü",
            ),
            "en" to listOf(
                "Disconnect no longer sticks on the home screen",
                "Long-press a user for the full menu",
            ),
        ),
        "2.5.8" to mapOf(
            "de" to listOf(
                "Verbindungsprotokoll in den Einstellungen, ohne USB",
            ),
            "en" to listOf(
                "Connection log in settings, no USB needed",
            ),
        ),
        "2.5.7" to mapOf(
            "de" to listOf(
                "Trennen geht sofort, ohne langes Warten",
            ),
            "en" to listOf(
                "Disconnect is instant again",
            ),
        ),
        "2.5.6" to mapOf(
            "de" to listOf(
                "Normale TeamSpeak-Server verbinden sich wieder (Fremdsoftware)",
                "Lautstärke und Stummschaltung bleiben nach Neuverbindung",
            ),
            "en" to listOf(
                "Regular TeamSpeak servers connect again (third-party unlock)",
                "Volume and mute survive reconnects",
            ),
        ),
        "2.5.5" to mapOf(
            "de" to listOf(
                "Geheimnis Akte TX3",
            ),
            "en" to listOf(
                "Geheimnis Akte TX3",
            ),
        ),
        "2.5.4" to mapOf(
            "de" to listOf(
                "Android Auto: GreenTeaSpeak erscheint im Auto, mit Sprechen und Stumm.",
            ),
            "en" to listOf(
                "Android Auto: GreenTeaSpeak appears in the car with talk and mute.",
            ),
        ),
        "2.5.3" to mapOf(
            "de" to listOf(
                "PTT- und Mute-Taste selbst setzen oder entfernen.",
            ),
            "en" to listOf(
                "Set or remove the PTT and mute hardware keys.",
            ),
        ),
        "2.5.2" to mapOf(
            "de" to listOf(
                "Bug fix slots",
            ),
            "en" to listOf(
                "Bug fix slots",
            ),
        ),
        "2.5.1" to mapOf(
            "de" to listOf(
                "Slot-Anzeige am verbundenen Server nimmt Webliste oder Hoster-Paket, nicht mehr die TeaSpeak-32.",
            ),
            "en" to listOf(
                "Connected slot count now uses the weblist or hoster package, not TeaSpeak's leftover default.",
            ),
        ),
        "2.5.0" to mapOf(
            "de" to listOf(
                "Rechte-Editor für Server- und Kanalgruppen. Kick, Ban und Kanal-Aktionen folgen den Live-Rechten. In den Einstellungen abschaltbar.",
            ),
            "en" to listOf(
                "Permission editor for server and channel groups. Kick, ban and channel actions follow live server rights. Can be turned off in Settings.",
            ),
        ),
        "2.4.10" to mapOf(
            "de" to listOf(
                "Slot-Anzeige nimmt die Hoster-Slots, nicht mehr die 1024er-Obergrenze oder einen anderen Weblist-Server.",
            ),
            "en" to listOf(
                "Slot count now uses the hoster package, not the 1024 ceiling or another weblist server.",
            ),
        ),
        "2.4.9" to mapOf(
            "de" to listOf(
                "Server-Editor setzt Willkommen, Passwort und Slots wirklich. Ist ein Feld gesperrt, bleiben die anderen trotzdem.",
            ),
            "en" to listOf(
                "Server editor now applies welcome message, password and slots. Locked fields no longer block the rest.",
            ),
        ),
        "2.4.8" to mapOf(
            "de" to listOf(
                "Musicbot im Kanal steuern: Play, Pause, weiter, Lautstärke, YouTube- oder Stream-Link. Steht auch in der Kurzanleitung.",
            ),
            "en" to listOf(
                "Control a music bot in the channel: play, pause, skip, volume, YouTube or stream link. Also covered in the tutorial.",
            ),
        ),
        "2.4.7" to mapOf(
            "de" to listOf(
                "myGreenTeaSpeak zeigt eine Hoster-Karte: wessen Server, wie viele Slots, läuft er. Ohne zugewiesenen Server bleibt sie weg.",
            ),
            "en" to listOf(
                "myGreenTeaSpeak shows a hoster card: whose server, how many slots, whether it is running. Hidden without an assigned server.",
            ),
        ),
        "2.4.6" to mapOf(
            "de" to listOf(
                "Server bearbeiten scheitert nicht mehr, wenn Slots oder Willkommenstext gesperrt sind. Geändert wird nur, was du wirklich anfasst.",
            ),
            "en" to listOf(
                "Editing the server no longer fails when slots or the welcome message are locked. Only changed fields are sent.",
            ),
        ),
        "2.4.5" to mapOf(
            "de" to listOf(
                "Datentransfer am Kanal: Ordner öffnen, hochladen, löschen und teilen.",
                "Verbundenen Server bearbeiten: Name, Willkommenstext, Passwort und Slots.",
            ),
            "en" to listOf(
                "Channel data transfer: open folders, upload, delete and share.",
                "Edit the connected server: name, welcome message, password and slots.",
            ),
        ),
        "2.4.4" to mapOf(
            "de" to listOf(
                "Links aus Chat, Poke und myGreenTeaSpeak öffnen sich in der App, nicht mehr im System-Browser.",
            ),
            "en" to listOf(
                "Links from chat, poke and myGreenTeaSpeak open in the app instead of the system browser.",
            ),
        ),
        "2.4.3" to mapOf(
            "de" to listOf(
                "Fix Client",
            ),
            "en" to listOf(
                "Fix Client",
            ),
        ),
        "2.4.2" to mapOf(
            "de" to listOf(
                "Gelber Hinweis auf der Startseite, wenn ein Update bereitsteht. Tippen öffnet den Dialog wieder.",
            ),
            "en" to listOf(
                "Yellow notice on the home screen when an update is ready. Tap it to reopen the dialog.",
            ),
        ),
        "2.4.1" to mapOf(
            "de" to listOf(
                "myGreenTeaSpeak zeigt Private-, Premium- und Hoster-Lizenzen, auch wenn sie abgelaufen sind.",
            ),
            "en" to listOf(
                "myGreenTeaSpeak shows Private, Premium and Hoster licenses, including expired ones.",
            ),
        ),
        "2.4.0" to mapOf(
            "de" to listOf(
                "Kurzes Tutorial beim ersten Start: Verbinden, Sprechen, Kanäle, Chat und Forum-Konto. Unter Einstellungen nochmal aufrufbar.",
            ),
            "en" to listOf(
                "Short first-run tutorial: connect, talk, channels, chat and forum account. Replay it from Settings.",
            ),
        ),
        "2.3.10" to mapOf(
            "de" to listOf(
                "Der Push-to-Talk-Knopf lässt sich in den Einstellungen ausblenden. Hardware-Taste und Overlay bleiben.",
            ),
            "en" to listOf(
                "The push-to-talk button can be hidden in settings. Hardware key and overlay still work.",
            ),
        ),
        "2.3.9" to mapOf(
            "de" to listOf(
                "Der Push-to-Talk-Knopf ist kleiner, die Kanalliste hat mehr Platz.",
            ),
            "en" to listOf(
                "The push-to-talk button is smaller, so the channel list has more room.",
            ),
        ),
        "2.3.8" to mapOf(
            "de" to listOf(
                "Webliste: Community-Server bekommen kein Forum-Login mehr. Der Connect hängt nicht mehr am TeaForo-Handshake.",
            ),
            "en" to listOf(
                "Weblist: community servers no longer get the forum login. Connect no longer depends on the TeaForo handshake.",
            ),
        ),
        "2.3.7" to mapOf(
            "de" to listOf(
                "Webliste: Community-Server per IP verbinden sich wieder, statt am DNS hängen zu bleiben.",
                "Der offizielle Server erscheint in der Webliste nur noch einmal.",
            ),
            "en" to listOf(
                "Weblist: community servers reached by IP connect again instead of stalling on DNS.",
                "The official server is listed only once in the weblist.",
            ),
        ),
        "2.3.6" to mapOf(
            "de" to listOf(
                "Acht neue Sprachen: Spanisch, Französisch, Italienisch, Niederländisch, Polnisch, Portugiesisch, Russisch und Türkisch.",
                "Chinesisch ist jetzt vollständig übersetzt, nicht mehr nur ein Bruchstück.",
            ),
            "en" to listOf(
                "Eight new languages: Spanish, French, Italian, Dutch, Polish, Portuguese, Russian and Turkish.",
                "Chinese is now a complete translation instead of a partial overlay.",
            ),
        ),
        "2.3.5" to mapOf(
            "de" to listOf(
                "Weniger Akku: Playback wartet im Stillstand, Bildschirm bleibt nicht mehr standardmäßig an.",
                "Forum-Inbox und Mic-Pegel pollen seltener.",
            ),
            "en" to listOf(
                "Less battery use: playback idles more gently, keep-screen-on is off by default.",
                "Forum inbox and mic-level updates poll less often.",
            ),
        ),
        "2.3.4" to mapOf(
            "de" to listOf(
                "Token-Fenster öffnet sich fest, wenn der Server neu erstellt wurde. Der Token-Chip neben Neuem Tab ist weg.",
                "Bugfix: Client-Version zeigt 2.3.4 on Android statt 2.3.1 on Android.",
            ),
            "en" to listOf(
                "Token dialog opens when the server was freshly created. The Token chip next to New tab is gone.",
                "Bugfix: Client version now shows 2.3.4 on Android instead of 2.3.1 on Android.",
            ),
        ),
        "2.3.3" to mapOf(
            "de" to listOf(
                "Bugfix: Client-Version zeigt 2.3.3 on Android statt 2.3.1 on Android.",
                "Changelog erscheint als Popup, sobald ein Update da ist oder nach der Installation.",
                "Kopfhörer klingen nicht mehr blechern: Stereo, volles Frequenzband, Headset vor Hörer.",
                "Lautstärketasten steuern am Headset die Medienlautstärke statt der Anrufleiste.",
            ),
            "en" to listOf(
                "Bugfix: Client version now shows 2.3.3 on Android instead of 2.3.1 on Android.",
                "Changelog pops up when an update is available and once after install.",
                "Headphones no longer sound thin: stereo, full-band playback, headset before earpiece.",
                "Volume keys on a headset now change media volume instead of in-call volume.",
            ),
        ),
        "2.3.2" to mapOf(
            "de" to listOf(
                "Kopfhörer klingen nicht mehr blechern: Stereo, volles Frequenzband, Headset vor Hörer.",
                "Lautstärketasten steuern am Headset die Medienlautstärke statt der Anrufleiste.",
                "Forum-Profilbild, Rollen und Profil-Link unter Mein GreenTeaSpeak.",
                "Auto-Update prüft updates.example und kann die APK direkt laden.",
            ),
            "en" to listOf(
                "Headphones no longer sound thin: stereo, full-band playback, headset before earpiece.",
                "Volume keys on a headset now change media volume instead of in-call volume.",
                "Forum avatar, roles and profile link on My GreenTeaSpeak.",
                "Auto-update checks updates.example and can download the APK.",
            ),
        ),
    )
    /**
     * Caps how many cleaned lines parseChangelogBody keeps. The count is taken after headings,
     * blank lines and bullet markers are removed, so a raw body with 25 bullets under a "## 2.9.9"
     * heading yields its first 20 bullets; the heading does not use up a slot. Lines past the cap
     * are dropped with no marker added, so itemsFromBody returns at most this many entries. The
     * bundled ENTRIES lists are not passed through this cap and come back at whatever length they
     * are written.
     */
    private const val MAX_ITEMS = 20
    private const val MAX_CHARS = 4000
    /**
     * Matches a line that holds only a version number: two or three dot-separated digit groups,
     * then any run of letters, digits, dots, underscores or hyphens. Examples are "2.9", "2.9.9",
     * "2.7.2b" and "2.9.9-beta1". A leading "v", a space, or trailing text such as "2.9.9 (beta)"
     * stops the match, so those lines stay in the output. The test runs on the trimmed line before
     * bullet markers are removed, so "- 2.9.9" is not matched and comes out as "2.9.9".
     */
    private val VERSION_HEADING = Regex("^\\d+\\.\\d+(?:\\.\\d+)?[A-Za-z0-9._-]*$")

    /**
     * Reduces a language setting to one of two table keys, "de" or "en", and returns nothing else.
     * The default for systemLanguage is evaluated on each call, not once, so a change of the
     * default locale between calls is picked up. Passing systemLanguage explicitly makes the
     * result depend only on the two arguments.
     */
    fun languageKey(appLanguage: String, systemLanguage: String = Locale.getDefault().language): String {
        // Falls back to the system language when the app setting is empty, only whitespace, or
        // exactly "system". That comparison is case-sensitive, so "System" is used as a language
        // code itself and, because it does not start with "de", maps to "en". Any other value,
        // including a full tag such as "de-AT" or "pt-BR", is used as given.
        val lang = if (appLanguage.isBlank() || appLanguage == "system") systemLanguage else appLanguage
        // This is a prefix test rather than equality and ignores case, so "de", "DE", "de-CH" and
        // "de_AT" all give "de". Every other input gives "en", including an empty system language.
        // English is also the list itemsFor falls back to when a version lacks the chosen key.
        // Example: appLanguage "system" on a device whose default language is "fr" returns "en".
        return if (lang.startsWith("de", ignoreCase = true)) "de" else "en"
    }

    /**
     * Looks up the bundled lines for an exact version name in the user's language and returns an
     * empty list when nothing is bundled. Only the app setting can be passed in. The system
     * language always comes from the default locale, because languageKey is called with its
     * default second argument. For the shown entries the result has between one and eight lines,
     * with no bullet prefixes.
     */
    fun itemsFor(version: String, appLanguage: String): List<String> {
        // Version matching is an exact string lookup. "2.9.9" finds its entry, while "v2.9.9",
        // "2.9.9 " or "2.9.9-debug" return an empty list instead of a near match. Suffixed names
        // such as "2.7.2a" and "2.7.2b" are keys separate from "2.7.2". If a pair is added to the
        // mapOf call with a key already present, the later pair replaces the earlier one without
        // any error.
        val byLang = ENTRIES[version] ?: return emptyList()
        // The result is always "de" or "en", so the map lookup below only ever asks for one of
        // those two keys.
        val key = languageKey(appLanguage)
        // Uses the chosen language when the version has it, and English otherwise. Each entry in
        // ENTRIES as written carries both keys, so the fallback is reached only for an entry that
        // omits "de". getValue throws NoSuchElementException if an entry had neither key. Example:
        // version "2.5.5" with language "de" returns its single "de" line, and any non-German
        // setting returns the "en" list.
        return byLang[key] ?: byLang.getValue("en")
    }

    /**
     * Turns the bundled lines for a version into a single text body, or null when there is nothing
     * to show, so a caller tests for null instead of an empty string. It goes through itemsFor and
     * therefore has the same exact version matching and English fallback.
     */
    fun bodyFor(version: String, appLanguage: String): String? {
        // Lines are joined with a single "\n", with no bullet prefix and no trailing newline.
        // Example: version "2.9.4" in English gives "Build/version bumped to 2.9.4\nForum login:
        // signature check no longer blocks sign-in". Passing that body to itemsFromBody gives the
        // same two lines back, because neither line is a heading, a bullet or a bare version
        // number.
        val body = itemsFor(version, appLanguage).joinToString("\n")
        // An unknown version yields an empty list, which joins to an empty string and becomes null
        // here. ifBlank also maps a body made only of whitespace or newlines to null, which
        // happens if an entry holds only blank lines.
        return body.ifBlank { null }
    }

    /** Drops headings and bullet markers, keeping at most [MAX_ITEMS] lines and [MAX_CHARS] characters. */
    fun parseChangelogBody(raw: String): String {
        // The order of steps matters. Line endings are unified first; replacing "\r\n" before a
        // lone '\r' keeps one Windows line ending from turning into two breaks. Next, each line is
        // trimmed and dropped if it is empty, starts with '#', equals "changelog" in any case, or
        // is a bare version number ("Changelog:" with a colon is kept). Then the markers "- ", "*
        // " and "• " are removed in that order, each at most once: "- * x" becomes "x", but "* -
        // x" becomes "- x". The caps come last. Empty input, or input with only headings, returns
        // "".
        return raw
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .split('\n')
            .map { it.trim() }
            .filter { line ->
                line.isNotEmpty() &&
                    !line.startsWith("#") &&
                    !line.equals("changelog", ignoreCase = true) &&
                    !VERSION_HEADING.matches(line)
            }
            .map { line ->
                line
                    .removePrefix("- ")
                    .removePrefix("* ")
                    .removePrefix("• ")
                    .trim()
            }
            .filter { it.isNotEmpty() }
            .take(MAX_ITEMS)
            .joinToString("\n")
            .take(MAX_CHARS)
    }

    /**
     * Splits a body into list items and treats null like an empty string, so null, "" and a body
     * of only headings all give an empty list. The text first goes through parseChangelogBody, so
     * both raw changelog text and bodies from bodyFor work, and the MAX_ITEMS and MAX_CHARS caps
     * apply. The extra trim and empty filter clean up after the character cap: a cut right after a
     * newline leaves an empty last line, and a cut inside a line can leave trailing spaces.
     */
    fun itemsFromBody(body: String?): List<String> =
        parseChangelogBody(body.orEmpty())
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
}
