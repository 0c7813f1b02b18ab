/**
 * The game's texts. getString(1..6) are the messages that GameManager.showText selects; the other
 * constants index the level-complete screen, the menu (in the order of GameManager.options), the
 * stat names and the item descriptions at TEXT_DEX + GameManager.itemDsc[type - 1].
 */
class Dictionary {
  static final int OF = 7;
  static final int SECRETS_FOUND = 8;
  static final int LEVEL_COMPLETE = 9;
  static final int MENU_0 = 10;
  static final int TEXT_ATT = 18;
  static final int TEXT_DEF = 19;
  static final int TEXT_DEX = 20;

  private static final String[] strings = new String[] {
    "",
    // 1..6: showText messages
    "The door is locked",
    "You cannot carry more",
    "Something moved",
    "You were turned",
    "The stairs are blocked",
    "A secret found!",
    // OF, SECRETS_FOUND, LEVEL_COMPLETE
    " of ",
    "secrets found",
    "Level complete",
    // MENU_0..MENU_0 + 7
    "Continue",
    "New game",
    "Load game",
    "Save game",
    "Help",
    "Sound off",
    "Sound on",
    "Exit",
    // TEXT_ATT, TEXT_DEF, TEXT_DEX
    "Att",
    "Def",
    "Dex",
    // TEXT_DEX + 1..3: helmets
    "Leather cap",
    "Iron helm",
    "Steel helm",
    // + 4..7: swords
    "Dagger",
    "Short sword",
    "Long sword",
    "Great sword",
    // + 8..10: body armour
    "Leather armour",
    "Chain mail",
    "Plate mail",
    // + 11..13: shields
    "Buckler",
    "Round shield",
    "Tower shield",
    // + 14..17: rings
    "Ring of battle",
    "Ring of might",
    "Ring of stone",
    "Ring of speed",
    // + 18, 19: potions
    "Small potion",
    "Healing potion",
    // + 20: crystal
    "Crystal",
    // + 21, 22: boots
    "Soft boots",
    "Iron boots",
    // + 23..29: scrolls 65..71
    "Scroll of healing",
    "Scroll of might",
    "Scroll of guarding",
    "Scroll of stillness",
    "Scroll of draining",
    "Scroll of shadows",
    "Scroll of slowness"
  };

  String getString(int n) {
    return strings[n];
  }
}
