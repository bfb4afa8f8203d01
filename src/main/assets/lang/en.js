{
    "Landscape saved successfuly": "Landscape saved successfully",
    "Выделение": "Select",
    "Вырезайте небо - проводите красным маркером по желтым областям.": "Cut out the sky: draw with the red marker over the yellow areas.",
    "\u0420\u0430\u0437\u043c\u0435\u0441\u0442\u0438\u0442\u0435 \u043f\u0435\u0439\u0437\u0430\u0436 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435": "Place the landscape on the screen",
    "Зацени как красиво": "Look how beautiful",
    "Поделиться красотой": "Share the beauty"
}
