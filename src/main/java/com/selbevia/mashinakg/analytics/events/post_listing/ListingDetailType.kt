package com.selbevia.mashinakg.analytics.events.post_listing

    /**
     * Ids run 1–12 with no gaps. The end-of-line comments give the matching filter labels.
     */
    enum class ListingDetailType(val id: Int) {
        BRAND(1),       // Фильтр -> Марка
        MODEL(2),       // Фильтр -> Модель
        YEAR(3),        // Фильтр -> Год
        BODY_TYPE(4),   // Фильтр -> Тип кузова
        GENERATION(5),  // Фильтр -> Поколение
        ENGINE(6),      // Фильтр -> Двигатель
        DRIVE(7),       // Фильтр -> Привод
        TRANSMISSION(8),// Фильтр -> Коробка передач
        MODIFICATION(9),// Фильтр -> Спецификация (объем)
        STEERING(10),   // Фильтр -> Руль
        ENGINE_VOLUME(11),// Дополнительный фильтр -> Объем двигателя
        SERIES(12);     // Дополнительный фильтр -> Серия

        companion object {
            private val map = entries.associateBy(ListingDetailType::id)
            /**
             * Returns null for any id outside 1–12.
             */
            fun fromId(id: Int) = map[id]
        }
    }
