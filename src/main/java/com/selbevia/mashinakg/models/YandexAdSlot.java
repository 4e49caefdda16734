/*
 * Declares no fields or methods; instances carry only their type.
 */
package com.selbevia.mashinakg.models;

public class YandexAdSlot {
}
