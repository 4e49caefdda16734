package com.selbevia.mashinakg.analytics.events.cashout_ad_promo

/**
 * Содержит список возможных идентификаторов для продуктов (услуг), которые пользователи могут с
 * помощью средств на балансе опубликовать (продвинуть) на сайте.
 *
 * @property id идентификатор продукта.
 */
enum class ProductTypeId(val id: Int) {

    /** Продукт "VIP". */
    VIP(1),

    /** Продукт "Цветное выделение". */
    COLOR_HIGHLIGHT(2),

    /** Продукт "Авто поднятие объявления". */
    AUTO_UP(3),

    /** Продукт "Опубликовать срочно". */
    URGENT(4),

    /** Продукт "Поднять в топ". */
    TO_TOP(9),

    /** Продукт "Промо Instagram". */
    INSTAGRAM_PROMO(11),

    /** Продукт "Пост Instagram". */
    INSTAGRAM_POST(19),

    /** Продукт "Премиум". */
    PREMIUM(22),

    /** Продукт "Платные стикеры". */
    PAID_STICKERS(34);

    /**
     * The ids have gaps (for example, 5 to 8 and 10 are absent), so lookup goes through a map
     * built once rather than through ordinals. Ids must stay unique, because associateBy keeps
     * only the last entry for a repeated id.
     */
    companion object {
        /** Ассоциативный массив (а-ля HashMap), для более быстрого поиска продуктов. */
        private val map = entries.associateBy(ProductTypeId::id)

        /**
         * Функция, позволяющая получить продукт (по его идентификатору) из списка ([entries])
         * продуктов, в случае, если таковой в списке существует.
         *
         * @param id идентификатор продукта.
         * @return продукт [ProductTypeId], в случае, если он найден, иначе null.
         */
        fun fromId(id: Int): ProductTypeId? = map[id]

        @JvmStatic
        fun isValidProductId(productId: Int): Boolean {
            return fromId(productId) != null
        }
    }
}
