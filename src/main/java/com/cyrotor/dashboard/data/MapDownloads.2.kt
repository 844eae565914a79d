package com.cyrotor.dashboard.data

/**
 * Each id here is reused by at least one city entry below, so renaming an id means changing those
 * city entries too. The label is the region name alone; city entries with the same id carry
 * different labels.
 */
val indonesiaMaps = listOf(
    MapDownloadChoice("java", "Jawa"),
    MapDownloadChoice("sumatra", "Sumatra"),
    MapDownloadChoice("kalimantan", "Kalimantan"),
    MapDownloadChoice("sulawesi", "Sulawesi"),
    MapDownloadChoice("nusa-tenggara", "Nusa Tenggara"),
    MapDownloadChoice("maluku", "Maluku"),
    MapDownloadChoice("papua", "Papua")
)

/**
 * Each city points at its island's region id, not an id of its own, so ids repeat: 13 entries
 * share "java", 9 share "sumatra", 5 each share "kalimantan" and "sulawesi". Only the label tells
 * cities of one island apart, so keying or deduplicating by id would merge them into one entry.
 * Denpasar uses "nusa-tenggara" because the region list has no separate Bali id. The second field
 * is the province, which can equal the city name, as with Jambi or Gorontalo.
 */
val indonesianCities = listOf(
    CityMapChoice("Jakarta", "DKI Jakarta", MapDownloadChoice("java", "Jawa (Jakarta)")),
    CityMapChoice("Bogor", "Jawa Barat", MapDownloadChoice("java", "Jawa (Bogor)")),
    CityMapChoice("Depok", "Jawa Barat", MapDownloadChoice("java", "Jawa (Depok)")),
    CityMapChoice("Tangerang", "Banten", MapDownloadChoice("java", "Jawa (Tangerang)")),
    CityMapChoice("Bekasi", "Jawa Barat", MapDownloadChoice("java", "Jawa (Bekasi)")),
    CityMapChoice("Bandung", "Jawa Barat", MapDownloadChoice("java", "Jawa (Bandung)")),
    CityMapChoice("Semarang", "Jawa Tengah", MapDownloadChoice("java", "Jawa (Semarang)")),
    CityMapChoice("Yogyakarta", "D.I. Yogyakarta", MapDownloadChoice("java", "Jawa (Yogyakarta)")),
    CityMapChoice("Solo / Surakarta", "Jawa Tengah", MapDownloadChoice("java", "Jawa (Solo)")),
    CityMapChoice("Surabaya", "Jawa Timur", MapDownloadChoice("java", "Jawa (Surabaya)")),
    CityMapChoice("Malang", "Jawa Timur", MapDownloadChoice("java", "Jawa (Malang)")),
    CityMapChoice("Cirebon", "Jawa Barat", MapDownloadChoice("java", "Jawa (Cirebon)")),
    CityMapChoice("Serang", "Banten", MapDownloadChoice("java", "Jawa (Serang)")),
    CityMapChoice("Medan", "Sumatera Utara", MapDownloadChoice("sumatra", "Sumatra (Medan)")),
    CityMapChoice("Palembang", "Sumatera Selatan", MapDownloadChoice("sumatra", "Sumatra (Palembang)")),
    CityMapChoice("Pekanbaru", "Riau", MapDownloadChoice("sumatra", "Sumatra (Pekanbaru)")),
    CityMapChoice("Bandar Lampung", "Lampung", MapDownloadChoice("sumatra", "Sumatra (Lampung)")),
    CityMapChoice("Padang", "Sumatera Barat", MapDownloadChoice("sumatra", "Sumatra (Padang)")),
    CityMapChoice("Batam", "Kepulauan Riau", MapDownloadChoice("sumatra", "Sumatra (Batam)")),
    CityMapChoice("Banda Aceh", "Aceh", MapDownloadChoice("sumatra", "Sumatra (Aceh)")),
    CityMapChoice("Jambi", "Jambi", MapDownloadChoice("sumatra", "Sumatra (Jambi)")),
    CityMapChoice("Bengkulu", "Bengkulu", MapDownloadChoice("sumatra", "Sumatra (Bengkulu)")),
    CityMapChoice("Denpasar", "Bali", MapDownloadChoice("nusa-tenggara", "Nusa Tenggara (Bali)")),
    CityMapChoice("Mataram", "Nusa Tenggara Barat", MapDownloadChoice("nusa-tenggara", "Nusa Tenggara (Lombok)")),
    CityMapChoice("Kupang", "Nusa Tenggara Timur", MapDownloadChoice("nusa-tenggara", "Nusa Tenggara (Kupang)")),
    CityMapChoice("Balikpapan", "Kalimantan Timur", MapDownloadChoice("kalimantan", "Kalimantan (Balikpapan)")),
    CityMapChoice("Samarinda", "Kalimantan Timur", MapDownloadChoice("kalimantan", "Kalimantan (Samarinda)")),
    CityMapChoice("Banjarmasin", "Kalimantan Selatan", MapDownloadChoice("kalimantan", "Kalimantan (Banjarmasin)")),
    CityMapChoice("Pontianak", "Kalimantan Barat", MapDownloadChoice("kalimantan", "Kalimantan (Pontianak)")),
    CityMapChoice("Palangka Raya", "Kalimantan Tengah", MapDownloadChoice("kalimantan", "Kalimantan (Palangka Raya)")),
    CityMapChoice("Makassar", "Sulawesi Selatan", MapDownloadChoice("sulawesi", "Sulawesi (Makassar)")),
    CityMapChoice("Manado", "Sulawesi Utara", MapDownloadChoice("sulawesi", "Sulawesi (Manado)")),
    CityMapChoice("Palu", "Sulawesi Tengah", MapDownloadChoice("sulawesi", "Sulawesi (Palu)")),
    CityMapChoice("Kendari", "Sulawesi Tenggara", MapDownloadChoice("sulawesi", "Sulawesi (Kendari)")),
    CityMapChoice("Gorontalo", "Gorontalo", MapDownloadChoice("sulawesi", "Sulawesi (Gorontalo)")),
    CityMapChoice("Ambon", "Maluku", MapDownloadChoice("maluku", "Maluku (Ambon)")),
    CityMapChoice("Jayapura", "Papua", MapDownloadChoice("papua", "Papua (Jayapura)"))
)
