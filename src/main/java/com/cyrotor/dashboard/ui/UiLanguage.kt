/*
 * Turns English interface text into Indonesian when a composition-wide flag is on, and otherwise
 * hands the English back untouched. Composable callers go through uiText, which reads the flag
 * provided by LocalIndonesian and passes it to translate. Code outside composition calls translate
 * with the flag itself. translate first tries an exact lookup in indonesianLabels, then a rule for
 * the dynamic "Map unlocks in" text, then a phrase-by-phrase rewrite of diagnostic lines using
 * diagnosticLabels. Both tables are read-only top-level values shared by every caller, and any
 * string none of the steps recognizes is shown in English.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Holds whether the UI should be Indonesian. It reads false, and so gives English, anywhere no
 * CompositionLocalProvider above supplies a value. Because it is a static local, providing a new
 * value does not track individual reads; it recomposes everything inside the provider. That suits
 * a setting that changes rarely, such as a language switch. Text only changes language through
 * recomposition, so a string produced by translate and kept outside composition stays in the
 * language it was built with.
 */
val LocalIndonesian = staticCompositionLocalOf { false }

/**
 * Reads LocalIndonesian.current, so it can only run inside a composable, and its caller recomposes
 * when the provided flag changes. Example: under a provider giving true, uiText("Retry") yields
 * "Coba lagi"; with no provider, the default false makes it return "Retry".
 */
@Composable
fun uiText(english: String): String = translate(english, LocalIndonesian.current)

/**
 * Pure lookup with no state or side effects. The steps run in a fixed order and the first one that
 * matches returns. An exact table hit beats the prefix rules, so a key that also began with
 * "Source: " would take its table value rather than the phrase rewrite. Unknown text never fails
 * or yields null: it falls through to the final return and appears in English, so a UI string with
 * no table entry simply stays untranslated. Every comparison here is case-sensitive.
 */
fun translate(english: String, indonesian: Boolean): String {
    // English mode skips every table and returns the input as given, including strings that carry
    // the dynamic prefixes handled below.
    if (!indonesian) return english
    // Keys must equal the caller's text character for character, including the middle dot, "≤",
    // the ellipsis and trailing spaces. For example, "Loading map" and "Loading map…" are separate
    // entries. A null from the map means no entry, and control moves on to the prefix checks.
    indonesianLabels[english]?.let { return it }
    // Handles text built at runtime, where the prefix is fixed but the tail is a value that cannot
    // be listed in the table. Example: "Map unlocks in 1:42" becomes "Peta tampil dalam 1:42". The
    // tail is copied verbatim, so any English in it stays English.
    if (english.startsWith("Map unlocks in ")) {
        // removePrefix strips exactly the literal that startsWith just matched, so the tail is
        // never cut short and never keeps the prefix. An input equal to the bare prefix yields
        // "Peta tampil dalam " with nothing after it.
        return "Peta tampil dalam " + english.removePrefix("Map unlocks in ")
    }
    // Only lines that open with one of these two literals get the phrase rewrite; the same words
    // inside other text are left in English. Only the start is checked, so a line beginning
    // "Android " is rewritten even without "Source: ". Example: "Android providers: none" becomes
    // "Android providers: tidak ada", since neither "Android" nor "providers" has a pair.
    if (english.startsWith("Source: ") || english.startsWith("Android ")) {
        // Folds each pair over the running text in list order, and String.replace swaps every
        // occurrence, including matches inside longer words. Order decides the result:
        // "unavailable" is rewritten before "available", so "accuracy: unavailable" becomes
        // "akurasi: tidak tersedia" rather than "akurasi: untersedia". The last pair relies on an
        // earlier step. "Play services unavailable; using Android providers" first becomes "Play
        // services tidak tersedia; using Android providers", and the last pair then turns that
        // into fully Indonesian text.
        return diagnosticLabels.fold(english) { text, (from, to) -> text.replace(from, to) }
    }
    return english
}

/**
 * Exact English-to-Indonesian pairs looked up by translate. mapOf builds a read-only map, so the
 * table cannot be changed at runtime. Several English keys, such as the launcher-name variants,
 * share one Indonesian value, so every variant shows the same wording. Keys that are already
 * Indonesian map to themselves and come back unchanged, just like text with no entry. If a key
 * were written twice in this literal, mapOf would keep only its last value. Before adding an
 * entry, check that its English text is not already present.
 */
private val indonesianLabels = mapOf(
    "Download from Mapsforge" to "Unduh dari Mapsforge",
    "Choose offline region" to "Pilih wilayah peta offline",
    "Download one island at a time. Internet and storage are required; maps can be large. Installation starts only after you confirm." to
        "Unduh satu pulau setiap kali. Perlu internet dan ruang penyimpanan; ukuran peta dapat besar. Pemasangan dimulai setelah Anda setujui.",
    "Download complete · ready to install" to "Unduhan selesai · siap dipasang",
    "Installing map" to "Memasang peta",
    "Downloading map" to "Mengunduh peta",
    "Download failed" to "Unduhan gagal",
    "Waiting for network / Android download service" to "Menunggu jaringan / layanan unduhan Android",
    "Download failed. Check internet and storage, then retry." to
        "Unduhan gagal. Periksa internet dan penyimpanan, lalu coba lagi.",
    "Android download service unavailable" to "Layanan unduhan Android tidak tersedia",
    "Download file missing. Retry download." to "Berkas unduhan tidak ditemukan. Unduh ulang.",
    "Install map" to "Pasang peta",
    "Install map?" to "Pasang peta?",
    "Download complete. Install this region for use without internet?" to
        "Unduhan selesai. Pasang wilayah ini agar bisa digunakan tanpa internet?",
    "Wait for the current map operation to finish" to "Tunggu proses peta yang sedang berjalan selesai",
    "Later" to "Nanti",
    "Delete download" to "Hapus unduhan",
    "Cancel download" to "Batalkan unduhan",
    "Map licenses" to "Lisensi peta",
    "Remove offline maps" to "Hapus peta offline",
    "Download Java / Indonesia" to "Unduh Jawa / Indonesia",
    "Import offline map (.map / .mbtiles)" to "Impor peta offline (.map / .mbtiles)",
    "Import failed: choose a Mapsforge .map or raster .mbtiles file" to
        "Impor gagal: pilih berkas Mapsforge .map atau raster .mbtiles",
    "Import Mapsforge .map files for Java and other Indonesian islands. Multiple vector regions can coexist. Raster MBTiles is also supported." to
        "Impor berkas Mapsforge .map untuk Jawa dan pulau lain di Indonesia. Beberapa wilayah vektor dapat disimpan bersamaan. MBTiles raster juga didukung.",
    "Map files are stored permanently after validation. Download once using Wi-Fi or copy from USB. Google Maps downloads are separate." to
        "Paket disimpan permanen setelah diperiksa. Unduh sekali melalui Wi-Fi atau salin dari USB. Unduhan Google Maps terpisah.",
    "Offline maps" to "Peta offline",
    "Loading offline map" to "Memuat peta offline",
    "No offline region installed" to "Belum ada paket peta offline",
    "Offline map ready" to "Peta offline siap",
    "Importing offline map" to "Mengimpor peta offline",
    "Offline package exceeds 2 GB" to "Paket peta melebihi 2 GB",
    "Not enough storage" to "Penyimpanan tidak cukup",
    "Import failed: choose a raster MBTiles file (PNG, JPEG or WebP)" to
        "Impor gagal: pilih MBTiles raster (PNG, JPEG atau WebP)",
    "Import offline map (.mbtiles)" to "Impor peta offline (.mbtiles)",
    "Import a raster MBTiles region from storage or USB. Roads and labels remain available offline within its coverage. Vector packages are not supported." to
        "Impor wilayah MBTiles raster dari penyimpanan atau USB. Jalan dan label tetap tampil offline di dalam cakupan paket. Paket vektor belum didukung.",
    "Use a licensed offline package. Google Maps downloads are separate. Importing replaces the previous region only after validation." to
        "Gunakan paket offline berlisensi. Unduhan Google Maps terpisah. Paket lama baru diganti setelah paket baru lolos pemeriksaan.",
    "Offline area unavailable" to "Area offline belum tersedia",
    "Import a package covering this area in setup" to "Impor paket wilayah ini melalui setelan",
    "Offline region preview · waiting for GPS" to "Pratinjau wilayah offline · menunggu GPS",
    "Offline map · GPS" to "Peta offline · GPS",
    "Set as default launcher" to "Jadikan launcher default",
    "Choose another launcher" to "Pilih launcher lain",
    "Astra is the default launcher" to "AstroCar adalah launcher default",
    "LDashboard is the default launcher" to "AstroCar adalah launcher default",
    "AstroCar is the default launcher" to "AstroCar adalah launcher default",
    "Choose Astra in Android's Home app dialog. Some head units lock the factory launcher." to
        "Pilih AstroCar pada dialog aplikasi Home Android. Beberapa head unit mengunci launcher bawaan.",
    "Choose LDashboard in Android's Home app dialog. Some head units lock the factory launcher." to
        "Pilih AstroCar pada dialog aplikasi Home Android. Beberapa head unit mengunci launcher bawaan.",
    "Choose AstroCar in Android's Home app dialog. Some head units lock the factory launcher." to
        "Pilih AstroCar pada dialog aplikasi Home Android. Beberapa head unit mengunci launcher bawaan.",
    "Active dashboard" to "AstroCar Aktif",
    "AstroCar is active" to "AstroCar · Vehicle Smart System Aktif",
    "LDashboard is active" to "AstroCar · Vehicle Smart System Aktif",
    "Astra dashboard is active" to "AstroCar · Vehicle Smart System Aktif",
    "Open Google Maps" to "Buka Google Maps",
    "No ECU reading · check connection profile" to "Belum ada data ECU · periksa profil",
    "Adapter connected · no ECU readings" to "Adapter terhubung · belum ada data ECU",
    "Close Car Scanner before connecting. Standard OBD-II is used; Nissan Consult sensors require a matching profile." to
        "Tutup Car Scanner sebelum menghubungkan. AstroCar memakai OBD-II standar; sensor Nissan Consult memerlukan profil yang sesuai.",
    "Copy OBD diagnostics" to "Salin diagnostik OBD",
    "OBD diagnostics copied" to "Diagnostik OBD disalin",
    "Indicator thresholds" to "Ambang indikator",
    "Set coolant limits for your vehicle. Colors use these limits, not a vehicle diagnosis." to
        "Sesuaikan batas suhu dengan kendaraan. Warna mengikuti batas ini, bukan diagnosis kendaraan.",
    "Coolant yellow ≥ °C" to "Suhu kuning ≥ °C",
    "Coolant red ≥ °C" to "Suhu merah ≥ °C",
    "Range yellow ≤ km" to "Jarak kuning ≤ km",
    "Range red ≤ km" to "Jarak merah ≤ km",
    "Use coolant yellow < red (40–215°C), and range red < yellow (0–2000 km)." to
        "Gunakan suhu kuning < merah (40–215°C), dan jarak merah < kuning (0–2000 km).",
    "Update hourly with internet and location; cached for up to 2 hours" to
        "Diperbarui tiap jam dengan internet dan lokasi; tersimpan hingga 2 jam",
    "Clear" to "Cerah",
    "Partly cloudy" to "Cerah berawan",
    "Cloudy" to "Berawan",
    "Fog" to "Berkabut",
    "Drizzle" to "Gerimis",
    "Rain" to "Hujan",
    "Snow" to "Salju",
    "Thunderstorm" to "Badai petir",
    "Weather condition unavailable" to "Kondisi cuaca tidak tersedia",
    "Dashboard setup" to "Pengaturan dashboard",
    "Connection setup" to "Pengaturan koneksi",
    "Vehicle" to "Kendaraan",
    "Connections" to "Koneksi",
    "Appearance" to "Tampilan",
    "Brand & model" to "Merek & model",
    "Variant / year" to "Varian / tahun",
    "Tank capacity (L)" to "Kapasitas tangki (L)",
    "Upload vehicle image" to "Unggah gambar mobil",
    "Use placeholder" to "Gunakan ilustrasi",
    "Fuel range needs your actual tank capacity, OBD fuel level, and measured consumption." to
        "Estimasi jarak memerlukan kapasitas tangki asli, level bahan bakar OBD, dan konsumsi terukur.",
    "Allow / retry location" to "Izinkan / ulangi lokasi",
    "Allow media" to "Izinkan media",
    "Pair Bluetooth" to "Pasangkan Bluetooth",
    "Location settings" to "Setelan lokasi",
    "App info" to "Info aplikasi",
    "Refresh paired adapters" to "Muat ulang adaptor",
    "Disconnect" to "Putuskan",
    "Pair an ELM327 Bluetooth Classic adapter in Android settings, then refresh. BLE / Wi-Fi adapters are not supported." to
        "Pasangkan adaptor ELM327 Bluetooth Classic di setelan Android, lalu muat ulang. Adaptor BLE / Wi-Fi belum didukung.",
    "Standard edition: system media buttons need no notification access. Start music in its app first. Track titles and playback state are unavailable; button support depends on the music app." to
        "Edisi standar: tombol media tidak memerlukan akses notifikasi. Putar musik dari aplikasinya dahulu. Judul dan status pemutaran tidak tersedia; dukungan tombol bergantung pada aplikasi musik.",
    "Track titles need Android notification access. Astra uses it only to connect to media sessions; it does not read or store notification messages. If Android shows Restricted settings, review App info > menu > Allow restricted settings, then return to Allow media. Android may not offer this on managed devices. System media buttons work without this access." to
        "Judul lagu memerlukan akses notifikasi Android. AstroCar hanya memakainya untuk sesi media, tanpa membaca atau menyimpan isi pesan. Jika dibatasi, buka Info aplikasi > menu > Izinkan setelan terbatas, lalu kembali ke Izinkan media. Menu mungkin tidak tersedia pada perangkat yang dikelola. Tombol media sistem tidak memerlukan akses ini.",
    "Track titles need Android notification access. LDashboard uses it only to connect to media sessions; it does not read or store notification messages. If Android shows Restricted settings, review App info > menu > Allow restricted settings, then return to Allow media. Android may not offer this on managed devices. System media buttons work without this access." to
        "Judul lagu memerlukan akses notifikasi Android. AstroCar hanya memakainya untuk sesi media, tanpa membaca atau menyimpan isi pesan. Jika dibatasi, buka Info aplikasi > menu > Izinkan setelan terbatas, lalu kembali ke Izinkan media. Menu mungkin tidak tersedia pada perangkat yang dikelola. Tombol media sistem tidak memerlukan akses ini.",
    "Track titles need Android notification access. AstroCar uses it only to connect to media sessions; it does not read or store notification messages. If Android shows Restricted settings, review App info > menu > Allow restricted settings, then return to Allow media. Android may not offer this on managed devices. System media buttons work without this access." to
        "Judul lagu memerlukan akses notifikasi Android. AstroCar hanya memakainya untuk sesi media, tanpa membaca atau menyimpan isi pesan. Jika dibatasi, buka Info aplikasi > menu > Izinkan setelan terbatas, lalu kembali ke Izinkan media. Menu mungkin tidak tersedia pada perangkat yang dikelola. Tombol media sistem tidak memerlukan akses ini.",
    "Light theme" to "Tema terang",
    "Dark is the default" to "Tema awal adalah gelap",
    "Weather" to "Cuaca",
    "Enable weather" to "Aktifkan cuaca",
    "Send GPS coordinates to Open-Meteo; cache for up to 2 hours" to
        "Kirim koordinat ke Open-Meteo; simpan cuaca hingga 2 jam",
    "Trips end after 15 minutes stopped. Maps appear after 2 continuous minutes at ≤3 km/h; internet and measured speed are required." to
        "Perjalanan berakhir setelah berhenti 15 menit. Peta tampil setelah 2 menit terus-menerus pada ≤3 km/jam; perlu internet dan kecepatan terukur.",
    "Trips end after 15 minutes stopped. Maps update in real-time with internet and GPS." to
        "Perjalanan berakhir setelah berhenti 15 menit. Peta diperbarui secara real-time dengan internet dan GPS.",
    "Save & close" to "Simpan & tutup",
    "Close" to "Tutup",
    "Android apps" to "Aplikasi Android",
    "No launchable Android apps found" to "Tidak ada aplikasi Android yang dapat dibuka",
    "Your vehicle" to "Kendaraan Anda",
    "Add model & year" to "Isi model & tahun",
    "ILLUSTRATION" to "ILUSTRASI",
    "IMAGE UNAVAILABLE · UPLOAD AGAIN" to "GAMBAR TIDAK TERSEDIA · UNGGAH LAGI",
    "Illustrative vehicle placeholder" to "Ilustrasi kendaraan sementara",
    "LOCATION SPEED" to "KECEPATAN LOKASI",
    "OBD SPEED" to "KECEPATAN OBD",
    "km/h" to "km/jam",
    "MAPS" to "PETA",
    "Waiting for driving data" to "Menunggu data berkendara",
    "Available at ≤3 km/h" to "Tersedia pada ≤3 km/jam",
    "Waiting to show map" to "Menunggu peta",
    "Stay at ≤3 km/h for 2 minutes" to "Tetap ≤3 km/jam selama 2 menit",
    "Internet required" to "Perlu internet",
    "Connect Wi-Fi or a mobile hotspot" to "Hubungkan Wi-Fi atau hotspot",
    "Loading map" to "Memuat peta",
    "Loading map…" to "Memuat peta…",
    "Map unavailable" to "Peta tidak tersedia",
    "Check internet connection" to "Periksa koneksi internet",
    "Retry" to "Coba lagi",
    "≤3 km/h for 2 minutes · snapshot" to "≤3 km/jam selama 2 menit · cuplikan",
    "Realtime GPS · OpenStreetMap" to "GPS Realtime · OpenStreetMap",
    "CURRENT TRIP" to "PERJALANAN SAAT INI",
    "LAST TRIP" to "PERJALANAN TERAKHIR",
    "TRIP SUMMARY" to "RINGKASAN PERJALANAN",
    "h : min" to "jam : mnt",
    "km/h avg" to "km/jam rata-rata",
    "Starts with GPS movement" to "Dimulai saat GPS mendeteksi gerak",
    "GPS gap · partial trip distance" to "GPS terputus · jarak tidak lengkap",
    "VEHICLE STATUS" to "STATUS KENDARAAN",
    "COOLANT" to "SUHU MESIN",
    "CONSUMPTION" to "KONSUMSI",
    "FUEL RANGE" to "JARAK TEMPUH",
    "WARNINGS" to "PERINGATAN",
    "Connect OBD Bluetooth" to "Hubungkan OBD Bluetooth",
    "Waiting for OBD data" to "Menunggu data OBD",
    "Not supported by vehicle" to "Tidak didukung kendaraan",
    "Engine temperature" to "Suhu pendingin mesin",
    "OBD session average" to "Rata-rata sesi OBD",
    "Requires fuel-rate PID & driving" to "Perlu PID aliran BBM & berkendara",
    "Estimated from OBD" to "Estimasi dari OBD",
    "Set fuel tank capacity" to "Isi kapasitas tangki",
    "Requires fuel level & average" to "Perlu level & rata-rata BBM",
    "Alert" to "Awas",
    "Normal" to "Normal",
    "Check engine light on" to "Lampu periksa mesin menyala",
    "Check engine light off" to "Lampu periksa mesin mati",
    "No media session" to "Tidak ada sesi media",
    "Open your music app" to "Buka aplikasi musik",
    "Track information unavailable" to "Kontrol Media",
    "Media Controls" to "Kontrol Media",
    "System controls · start music in its app" to "Kontrol sistem · putar dari aplikasi musik",
    "Media control unavailable · open music app" to "Kontrol tidak tersedia · buka aplikasi musik",
    "Previous track" to "Lagu sebelumnya",
    "Next track" to "Lagu berikutnya",
    "Play / pause" to "Putar / jeda",
    "Pause" to "Jeda",
    "Play" to "Putar",
    "WEATHER" to "CUACA",
    "Enable weather in setup" to "Aktifkan cuaca di pengaturan",
    "Weather requires GPS" to "Cuaca memerlukan GPS",
    "Weather requires location" to "Cuaca memerlukan lokasi",
    "Weather expired · internet required" to "Cuaca kedaluwarsa · perlu internet",
    "Internet & GPS required" to "Perlu internet & GPS",
    "Weather unavailable · check internet" to "Cuaca tidak tersedia · periksa internet",
    "Cached · Open-Meteo" to "Tersimpan · Open-Meteo",
    "Home" to "Beranda",
    "Media" to "Media",
    "Phone" to "Telepon",
    "Settings" to "Setelan",
    "Apps" to "Aplikasi",
    "HOME" to "BERANDA",
    "MEDIA" to "MEDIA",
    "PHONE" to "TELEPON",
    "SETTINGS" to "SETELAN",
    "APPS" to "APLIKASI",
    "Allow GPS access in setup" to "Izinkan GPS di pengaturan",
    "Allow location access in setup" to "Izinkan lokasi di pengaturan",
    "Enable location in Android settings" to "Aktifkan lokasi di setelan Android",
    "Location connected" to "Lokasi tersambung",
    "Approximate location · allow precise location" to "Lokasi perkiraan · izinkan lokasi tepat",
    "Location weak · try outdoors" to "Lokasi lemah · coba di luar ruangan",
    "Location found · speed unavailable" to "Lokasi diterima · kecepatan belum tersedia",
    "Speed accuracy insufficient · try outdoors" to "Kecepatan kurang akurat · coba di luar ruangan",
    "Waiting for location" to "Menunggu lokasi",
    "Location has not started" to "Lokasi belum dimulai",
    "No location callback received" to "Belum ada data lokasi",
    "Location request failed · see Connections" to "Permintaan lokasi gagal · lihat Koneksi",
    "Waiting for location · try outdoors" to "Menunggu lokasi · coba di luar ruangan",
    "Bluetooth is unavailable" to "Bluetooth tidak tersedia",
    "Enable Bluetooth" to "Aktifkan Bluetooth",
    "Connecting to OBD…" to "Menghubungkan OBD…",
    "OBD disconnected" to "OBD terputus",
    "Invalid OBD response" to "Respons OBD tidak valid",
    "OBD did not respond" to "OBD tidak merespons",
    "OBD connected" to "OBD tersambung",
    "Allow Bluetooth access" to "Izinkan akses Bluetooth",
    "Reconnect OBD Bluetooth" to "Hubungkan ulang OBD Bluetooth",
    "Unable to start connection. Check Android permissions." to
        "Tidak dapat memulai koneksi. Periksa izin Android.",
    "No Android app is available for this shortcut" to "Tidak ada aplikasi Android untuk pintasan ini",
    "This head unit does not allow that shortcut" to "Head unit tidak mengizinkan pintasan ini",
    "Could not keep access to that image. Choose another file." to
        "Akses gambar tidak dapat disimpan. Pilih berkas lain.",
    "Monitoring GPS and selected vehicle connections" to "Memantau GPS dan koneksi kendaraan yang dipilih",
    "TRIP HISTORY" to "RIWAYAT PERJALANAN",
    "No completed trips yet" to "Belum ada riwayat perjalanan",
    "Auto-saved after 15 min parking" to "Tersimpan otomatis setelah parkir 15 mnt",
    "JADWAL SERVIS" to "JADWAL SERVIS",
    "SERVICE SCHEDULE" to "JADWAL SERVIS",
    "Oli Mesin" to "Oli Mesin",
    "Engine Oil" to "Oli Mesin",
    "Oli Matic" to "Oli Matic",
    "Trans. Oil" to "Oli Matic",
    "Servis AC" to "Servis AC",
    "AC Service" to "Servis AC",
    "Tuneup" to "Tuneup",
    "Nonaktif" to "Nonaktif",
    "Disabled" to "Nonaktif",
    "Jatuh Tempo" to "Jatuh Tempo",
    "Due" to "Jatuh Tempo",
    "Atur" to "Atur",
    "Set" to "Atur",
    "Jadwal Servis: " to "Jadwal Servis: ",
    "Service Schedule: " to "Jadwal Servis: ",
    "3 Bulan" to "3 Bulan",
    "3 Months" to "3 Bulan",
    "6 Bulan" to "6 Bulan",
    "6 Months" to "6 Bulan",
    "1 Tahun" to "1 Tahun",
    "1 Year" to "1 Tahun",
    "Kustom (Bulan)" to "Kustom (Bulan)",
    "Custom (Months)" to "Kustom (Bulan)",
    "Nonaktifkan Jadwal" to "Nonaktifkan Jadwal",
    "Disable schedule" to "Nonaktifkan Jadwal",
    "Nonaktifkan (Mobil Manual)" to "Nonaktifkan (Mobil Manual)",
    "Disable (Manual car)" to "Nonaktifkan (Mobil Manual)",
    "Transmisi" to "Transmisi",
    "Transmission" to "Transmisi",
    "Automatic / Matic" to "Otomatis / Matic",
    "Manual" to "Manual",
    "Location" to "Lokasi",
    "Tema Tampilan" to "Tema Tampilan",
    "Theme" to "Tema",
    "Terang" to "Terang",
    "Light" to "Terang",
    "Gelap" to "Gelap",
    "Dark" to "Gelap",
    "Auto" to "Auto",
    "Notifikasi" to "Notifikasi",
    "Notifications" to "Notifikasi",
    "Tidak ada notifikasi" to "Tidak ada notifikasi",
    "No notifications" to "Tidak ada notifikasi",
    "Tandai dibaca" to "Tandai dibaca",
    "Mark read" to "Tandai dibaca",
    "Hapus" to "Hapus",
    "Delete" to "Hapus",
    "Buka" to "Buka",
    "Open" to "Buka",
    "Info Aplikasi" to "Info Aplikasi",
    "Uninstall" to "Uninstall",
    "Batal" to "Batal",
    "Cancel" to "Batal",
    "Proses download peta berjalan di latar belakang, anda bisa menutup halaman ini" to "Proses download peta berjalan di latar belakang, anda bisa menutup halaman ini",
    "Pulau / Region" to "Pulau / Region",
    "Kota" to "Kota",
    "City" to "Kota",
    "Cari nama kota..." to "Cari nama kota...",
    "Search city..." to "Cari nama kota...",
    "Kota tidak ditemukan" to "Kota tidak ditemukan",
    "City not found" to "Kota tidak ditemukan",
    "Kendaraan Anda" to "Kendaraan Anda",
    "Pilih model & tahun" to "Pilih model & tahun",
    "Tujuan" to "Tujuan",
    "Destinations" to "Tujuan",
    "Lokasi Tujuan" to "Lokasi Tujuan",
    "Tambah Lokasi" to "Tambah Lokasi",
    "Add destination" to "Tambah Lokasi",
    "Nama Tempat" to "Nama Tempat",
    "Place name" to "Nama Tempat",
    "Pilih Pin di Peta" to "Pilih Pin di Peta",
    "Pick pin on map" to "Pilih Pin di Peta",
    "Gunakan Titik Pin Ini" to "Gunakan Titik Pin Ini",
    "Use this pin" to "Gunakan Titik Pin Ini",
    "Gunakan Lokasi GPS Saat Ini" to "Gunakan Lokasi GPS Saat Ini",
    "Use current GPS location" to "Gunakan Lokasi GPS Saat Ini",
    "Pilih dari Nama Kota" to "Pilih dari Nama Kota",
    "Choose from city" to "Pilih dari Nama Kota",
    "Radius 50m" to "Radius 50m",
    "Simpan Lokasi" to "Simpan Lokasi",
    "Save destination" to "Simpan Lokasi",
    "Belum ada lokasi tujuan" to "Belum ada lokasi tujuan",
    "No destinations saved yet" to "Belum ada lokasi tujuan",
    "Daftar Lokasi Tujuan (Geofence 50m)" to "Daftar Lokasi Tujuan (Geofence 50m)",
    "Notifikasi otomatis akan muncul saat kendaraan tiba dalam radius 50m dari lokasi." to "Notifikasi otomatis akan muncul saat kendaraan tiba dalam radius 50m dari lokasi.",
    "PILIH BERDASARKAN JARAK (KILOMETER)" to "PILIH BERDASARKAN JARAK (KILOMETER)",
    "PILIH BERDASARKAN WAKTU (BULAN)" to "PILIH BERDASARKAN WAKTU (BULAN)",
    "Kustom Kilometer (km)" to "Kustom Kilometer (km)",
    "0 km (Jatuh Tempo)" to "0 km (Jatuh Tempo)",
    "Simpan" to "Simpan",
    "Save" to "Simpan",
    "Backup & Restore Data Aplikasi" to "Backup & Restore Data Aplikasi",
    "⬇️ Export Data (.json)" to "⬇️ Export Data (.json)",
    "⬆️ Import Data (.json)" to "⬆️ Import Data (.json)",
    "Backup berhasil disimpan" to "Backup berhasil disimpan",
    "Gagal menyimpan backup" to "Gagal menyimpan backup",
    "Data berhasil dipulihkan" to "Data berhasil dipulihkan",
    "File backup tidak valid" to "File backup tidak valid",
    "Gagal membaca file backup" to "Gagal membaca file backup",
    "Kenakan Sabuk Pengaman" to "Kenakan Sabuk Pengaman",
    "Jangan lupa pasang seatbelt demi keselamatan perjalanan Anda" to "Jangan lupa pasang seatbelt demi keselamatan perjalanan Anda",
    "Pengingat Sabuk Pengaman (Seatbelt)" to "Pengingat Sabuk Pengaman (Seatbelt)",
    "Tampilkan banner pengingat seatbelt selama 1 menit (60 detik) saat mobil dinyalakan atau mulai perjalanan baru" to "Tampilkan banner pengingat seatbelt selama 1 menit (60 detik) saat mobil dinyalakan atau mulai perjalanan baru",
    "Jadwal Servis Jatuh Tempo!" to "Jadwal Servis Jatuh Tempo!",
    "Pengingat Jadwal Servis (Segera Tiba)" to "Pengingat Jadwal Servis (Segera Tiba)",
    "Jadikan Astra Sebagai Default Home Screen" to "Jadikan AstroCar Sebagai Default Home Screen",
    "Astra belum diset sebagai aplikasi Home / Launcher utama. Pilih Astra sebagai Default Home Screen agar dashboard otomatis terbuka saat Head Unit menyala." to "AstroCar belum diset sebagai aplikasi Home / Launcher utama. Pilih AstroCar sebagai Default Home Screen agar dashboard otomatis terbuka saat Head Unit menyala.",
    "Jadikan LDashboard Sebagai Default Home Screen" to "Jadikan AstroCar Sebagai Default Home Screen",
    "LDashboard belum diset sebagai aplikasi Home / Launcher utama. Pilih LDashboard sebagai Default Home Screen agar dashboard otomatis terbuka saat Head Unit menyala." to "AstroCar belum diset sebagai aplikasi Home / Launcher utama. Pilih AstroCar sebagai Default Home Screen agar dashboard otomatis terbuka saat Head Unit menyala.",
    "Jadikan AstroCar Sebagai Default Home Screen" to "Jadikan AstroCar Sebagai Default Home Screen",
    "AstroCar belum diset sebagai aplikasi Home / Launcher utama. Pilih AstroCar sebagai Default Home Screen agar dashboard otomatis terbuka saat Head Unit menyala." to "AstroCar belum diset sebagai aplikasi Home / Launcher utama. Pilih AstroCar sebagai Default Home Screen agar dashboard otomatis terbuka saat Head Unit menyala.",
    "Buka Pengaturan Launcher" to "Buka Pengaturan Launcher",
    "Nanti Saja" to "Nanti Saja"
)

/**
 * Ordered pairs rather than a map, because translate applies them in sequence and a later pair may
 * depend on text an earlier pair produced. Each key is matched as a plain substring anywhere in a
 * diagnostic line. A new key that also appears inside another key, or inside values such as
 * provider names, will therefore rewrite those places too. Put a longer phrase ahead of any
 * shorter key it contains, as "unavailable" sits ahead of "available". Parts of a line that match
 * no pair, such as numbers or provider names, stay as they came in.
 */
private val diagnosticLabels = listOf(
    "Source: " to "Sumber: ",
    "accuracy: " to "akurasi: ",
    "measured speed: " to "kecepatan terukur: ",
    "unavailable" to "tidak tersedia",
    "available" to "tersedia",
    "Requested: " to "Diminta: ",
    "Enabled: " to "Aktif: ",
    "none" to "tidak ada",
    "unknown" to "belum diketahui",
    "permission denied" to "izin ditolak",
    "request rejected" to "permintaan ditolak",
    "Play services tidak tersedia; using Android providers" to
        "Play services tidak tersedia; memakai penyedia Android"
)
