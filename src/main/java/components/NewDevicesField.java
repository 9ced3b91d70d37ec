/*
 * Shows a row of panes for devices that are not yet configured, driven by device-service
 * callbacks. An added unconfigured device gets a DevicePane. A device that becomes configured or
 * is removed loses its pane, matched by macL. The unlock flag is stored so later panes start in
 * the current state.
 */
package components;

import bo.Device;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import polygon.DeviceServiceListener;

//Компонент для отображения новых устройств
public class NewDevicesField extends AnchorPane implements DeviceServiceListener{

	//Контейнер для устройств
	private HBox newDevicesBox;
	private boolean isUnlock = false;
	
	public NewDevicesField(){
		
		newDevicesBox = new HBox();
		newDevicesBox.setSpacing(0);
		newDevicesBox.setMinHeight(USE_PREF_SIZE);
		newDevicesBox.setMaxHeight(USE_PREF_SIZE);
		newDevicesBox.setPrefHeight(30);
		// When the box height changes, each pane keeps a 3:2 width-to-height ratio, e.g. height 30
		// gives 45 by 30, the same as the starting size in addDevice.
		newDevicesBox.heightProperty().addListener((obs, oldVal, newVal) -> {
			newDevicesBox.getChildren().forEach(node -> {
				if(node instanceof DevicePane){
					DevicePane dp = (DevicePane)node;
					dp.setPrefSize(newVal.doubleValue() * 1.5 , newVal.doubleValue());
				}
			});
		});
		
		// Anchoring all four sides stretches the box to fill this pane.
		AnchorPane.setTopAnchor(newDevicesBox, 0.0);
		AnchorPane.setBottomAnchor(newDevicesBox, 0.0);
		AnchorPane.setLeftAnchor(newDevicesBox, 0.0);
		AnchorPane.setRightAnchor(newDevicesBox, 0.0);
		getChildren().add(newDevicesBox);
	}
	
	private void addDevice(Device device){
		DevicePane dp = new DevicePane(device);
		dp.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
		dp.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
		dp.setPrefSize(45, 30);
		// New panes copy the current flag, so a device that arrives after setUnlock matches the
		// existing panes.
		dp.setUnlock(isUnlock);
		newDevicesBox.getChildren().add(dp);
	}
	
	//Активируем или делаем неактивным поле
	public void setUnlock(boolean state) {
		this.isUnlock = state;
		newDevicesBox.getChildren().forEach(node -> {
			if(node instanceof DevicePane){
				DevicePane dp = (DevicePane)(node);
				dp.setUnlock(state);
			}
		});
	}
	
	public boolean isUnlock(){
		return this.isUnlock;
	}

	@Override
	public void deviceServiceDidAddDevice(Device device) {
		//Игнорируем устройства которые уже сконфигурированы
		if(device.isConfigured()){
			return;
		}
		
		addDevice(device);
	}

	@Override
	public void deviceServiceDidUpdateDevice(Device device) {
		//Если устройство стало сконфигурированным
		//Удалим его из списка новых, если он там был
		if(!device.isConfigured()){
			return;
		}
		
		// Panes are matched by macL rather than by object, so an updated Device instance still
		// finds its pane.
		newDevicesBox.getChildren().removeIf(node -> {
			if(node instanceof DevicePane){
				Device d = ((DevicePane)(node)).getDevice();
				return d.macL == device.macL;
			}
			return true;
		});
	}

	@Override
	public void deviceServiceDidRemoveDevice(Device device) {
		newDevicesBox.getChildren().removeIf(node -> {
			if(node instanceof DevicePane){
				Device d = ((DevicePane)(node)).getDevice();
				return d.macL == device.macL;
			}
			return true;
		});
	}
}
