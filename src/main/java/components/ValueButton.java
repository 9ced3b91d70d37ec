package components;

import javafx.scene.control.Button;

//кнопка которая хранит дополнительное числовое значение
public class ValueButton extends Button{
	public int intValue = 0;
}
