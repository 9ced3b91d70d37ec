/*
 * Builds a JavaFX panel that edits and runs timed command sequences, keeping four separate lists
 * of ExeAction objects and showing one of them in a table at a time. Toolbar buttons and editable
 * cells change the selected list and then call refreshTable, which rebuilds the table rows from
 * that list, so the lists in actions hold the real data and the table only mirrors them. loadExe
 * and saveExe move all four lists to and from one text file in which a numeric line opens the next
 * list. startExe runs a 50 ms Timeline that sends each action's command over the serial service
 * when its start second arrives, and stopExe ends it; both rely on timeline being null whenever
 * nothing runs.
 */
package components;

import bo.ExeAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

import polygon.LogService;
import polygon.SerialService;
import polygon.Settings;

//Класс для задания и редактирования циклограмм
public class ExeEditor extends AnchorPane {

    /**
     * Directory, relative to the working directory, that holds the exe.prg file read by loadExe
     * and written by saveExe.
     */
    private static final String EXE_DIR = "exe";

    /**
     * Its items are the ExeAction objects of the list at actions.get(selectedExe), replaced
     * wholesale by refreshTable.
     */
    private TableView exeTable;
    /**
     * Outer index is the exercise number 0..3; the constructor and loadExe each create four empty
     * lists, so get(selectedExe) works only while selectedExe stays in that range, which selectExe
     * does not check.
     */
    private ArrayList<ArrayList<ExeAction>> actions= new ArrayList<>();
    private int selectedExe = 0;
    private ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Kept so refreshTable can reapply the table's editable state after rebuilding its rows.
     */
    private boolean isEnableEditind = false;
    private Timeline timeline;
    /**
     * Wall-clock time at which the running sequence started; every elapsed-second value is
     * measured from it.
     */
    private long startTimeMills;
    /**
     * Deadline after which the timeline handler calls stopExe.
     */
    private long stopTimeMills;
    /**
     * Last whole second already processed; -1 lets second 0 be handled on the first tick.
     */
    private long timePast;
    private Label outputLabel;
    /**
     * Set by startExe and cleared by stopExe; read through isInProgress().
     */
    private boolean isInProgress = false;
    
    public ExeEditor(){
    	
    	VBox vBox = new VBox();
    	vBox.setMinWidth(USE_PREF_SIZE);
    	vBox.setMaxWidth(USE_PREF_SIZE);
    	vBox.setAlignment(Pos.BOTTOM_CENTER);
    	vBox.setPrefWidth(290);
    	vBox.setSpacing(5);
    	
    	exeTable = new TableView();
    	exeTable.setStyle("-fx-background-color:white; -fx-grid-lines-visible:true;");
    	VBox.setVgrow(exeTable, Priority.ALWAYS);
		vBox.getChildren().add(exeTable);
		
		HBox buttonsHBox = new HBox();
		buttonsHBox.setSpacing(5);
		buttonsHBox.setAlignment(Pos.CENTER);
		buttonsHBox.setMinHeight(USE_PREF_SIZE);
		buttonsHBox.setMaxHeight(USE_PREF_SIZE);
		buttonsHBox.setPrefHeight(45);
		
		Button empty = new Button();
		empty.setGraphic(Settings.getImage("clear"));
		// Clears every action from the selected list, not just the selected row.
		empty.setOnAction(event -> {
        	actions.get(selectedExe).clear();
            refreshTable();
        });
        
		Button moveUp = new Button();
		moveUp.setGraphic(Settings.getImage("addBefore"));
		// Inserts a blank action before the selected row and reselects the same index, which now
		// holds the new row; e.g. with row 2 selected, the blank lands at 2 and the old row moves
		// to 3.
		moveUp.setOnAction(event -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            if(selectedIndex>=0){
            	// The size check keeps a stale selection index from reaching beyond the list.
            	if(selectedIndex < actions.get(selectedExe).size()){
            		actions.get(selectedExe).add(selectedIndex, new ExeAction(""));
		            refreshTable();
		            exeTable.requestFocus();
		            exeTable.getSelectionModel().select(selectedIndex);
		            exeTable.getFocusModel().focus(selectedIndex);
            	}
            }
        });
		
		Button moveDown = new Button();
		moveDown.setGraphic(Settings.getImage("addAfter"));
		moveDown.setOnAction(event -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            if(selectedIndex>=0){
            	if(selectedIndex < actions.get(selectedExe).size()){
            		if(selectedIndex == actions.get(selectedExe).size()-1){
            			actions.get(selectedExe).add(new ExeAction(""));	            			
            		}else{
            			actions.get(selectedExe).add(selectedIndex+1, new ExeAction(""));	
            		}
            		refreshTable();
		            exeTable.requestFocus();
		            // After the insert, index selectedIndex+1 is the new blank row, so it becomes
		            // selected.
		            exeTable.getSelectionModel().select(selectedIndex+1);
		            exeTable.getFocusModel().focus(selectedIndex+1);
            	}
            }
        });
	    
	    Button del = new Button();
	    del.setGraphic(Settings.getImage("del"));
	    del.setOnAction(event -> {
            int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
            if(selectedIndex>=0){
            	if(selectedIndex < actions.get(selectedExe).size()){
            		actions.get(selectedExe).remove(selectedIndex);
            		refreshTable();
		            exeTable.requestFocus();
		            // Reselecting the same index after removal points at the row that followed the
		            // deleted one.
		            exeTable.getSelectionModel().select(selectedIndex);
		            exeTable.getFocusModel().focus(selectedIndex);
            	}
            }
        });
        
        Button organize = new Button();
        organize.setGraphic(Settings.getImage("organize"));
        organize.setOnAction(event -> {
        	//Сначала избавляемся от строк пустыми номерами
        	
    		actions.get(selectedExe).removeIf(action -> action.getStringAdr().isEmpty());
    		//Сортируемся и пересаэверживаем данные
    		Collections.sort(actions.get(selectedExe),ExeAction.TimeComparator);
    		refreshTable();
        });
        
        // All five buttons are kept in one list so setEnableEditing can enable or disable them
        // together.
        buttons.add(empty);
        buttons.add(moveUp);
        buttons.add(moveDown);
        buttons.add(del);
        buttons.add(organize);
        
        for(Button b: buttons){
        	b.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        	b.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
        	b.setPrefSize(32, 32);
        	buttonsHBox.getChildren().add(b);
        }
		VBox.setVgrow(buttonsHBox, Priority.NEVER);
		vBox.getChildren().add(buttonsHBox);
        
        Label label = new Label("Для додавання у варіант вправи рубежів та окремих мішеневих установок, одночасно натисніть CTRL та праву кнопку миші.\n\nДля встановлення параметрів обладнання натисніть праву конпу миші.");
		label.setStyle("-fx-wrap-text:true;");
		label.setPadding(new Insets(0, 5, 0, 5));
		label.setMinHeight(USE_PREF_SIZE);
		label.setMaxHeight(USE_PREF_SIZE);
		label.setPrefHeight(105);
		VBox.setVgrow(label, Priority.ALWAYS);
		vBox.getChildren().add(label);
        
        getChildren().add(vBox);
		AnchorPane.setTopAnchor(vBox, 0.0);
		AnchorPane.setBottomAnchor(vBox, 0.0);
		AnchorPane.setLeftAnchor(vBox, 0.0);
		AnchorPane.setRightAnchor(vBox, 0.0);
        
        // Four lists exist from the start so the buttons, addAction and selectExe can index into
        // actions before loadExe runs.
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        
        //Инифиализируем таблицу для отображения свойст целей в этом упражнении
	    TableColumn startCol = new TableColumn("Початок");
        startCol.setCellValueFactory(new PropertyValueFactory<>("stringStart"));
        startCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // A committed edit hands the typed text to setStart, and refreshTable then rebuilds the
        // rows so the cell shows the value as the action reports it through stringStart.
        startCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ExeAction, String>>() {
        	@Override
        	public void handle(TableColumn.CellEditEvent<ExeAction, String> t) {
        		t.getTableView().getItems()
        		.get(t.getTablePosition().getRow()).setStart(t.getNewValue());
        		refreshTable();
        	}
        });
        
        TableColumn durationCol = new TableColumn("Тривал.");
        durationCol.setCellValueFactory(new PropertyValueFactory<>("stringDuration"));
        durationCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Same commit path as the start column, but through setDuration.
        durationCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ExeAction, String>>() {
        	@Override
        	public void handle(TableColumn.CellEditEvent<ExeAction, String> t) {
        		t.getTableView().getItems()
        		.get(t.getTablePosition().getRow()).setDuration(t.getNewValue());
        		refreshTable();
        	}
        });
        
        TableColumn adressCol = new TableColumn("Адреса");
        // This column has no cell factory, so it stays read-only even when the table is editable.
        adressCol.setCellValueFactory(new PropertyValueFactory<>("stringAdr"));
        
        TableColumn actionCol = new TableColumn("Команда");
        // Each non-empty cell shows one small button per image name from getImages; the button's
        // index is stored in ValueButton.intValue so the handler can pass the chosen option to
        // changeFor.
        Callback<TableColumn<ExeAction, String>, TableCell<ExeAction, String>> cellActionsFactory = (TableColumn<ExeAction, String> param) -> {
    		final TableCell<ExeAction, String> cell = new TableCell<ExeAction, String>(){
    			@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (empty) {
                        setGraphic(null);
                        setText(null);
                    } else {
                    	// The row's ExeAction is taken from the table items by index because this
                    	// column has no value factory, so the item passed in carries no data.
                    	ExeAction action = getTableView().getItems().get(getIndex());
                    	String[] names = action.getImages();
                    	HBox hBox = new HBox();
                    	hBox.setSpacing(5);
                    	for(int i = 0; i<names.length; i++){
                    		ValueButton vb = new ValueButton();
                            vb.intValue = i;
                            vb.setGraphic(Settings.getImage(names[i], 15));
                            vb.setOnAction(event -> {
                            	ValueButton b = (ValueButton) event.getSource();
                            	action.changeFor(b.intValue);
                            	refreshTable();
                            });
                            
                            vb.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
	                    	vb.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
	                    	vb.setPrefSize(20, 20);
                            hBox.getChildren().add(vb);
                    	}
                    	setGraphic(hBox);
                    	setText(null);
                    }
                }
    		};
    		return cell;
        };
        actionCol.setCellFactory(cellActionsFactory);
        
        startCol.setPrefWidth(60);
        durationCol.setPrefWidth(60);
        adressCol.setPrefWidth(50);
        actionCol.setPrefWidth(100);
        
        exeTable.getColumns().addAll(startCol, durationCol, adressCol, actionCol);
	
    }
    
    //Читаем вправы с файла на диске
    public void loadExe(){
    	// Starts at -1 so lines before the first numeric line are ignored; each line that parses
    	// as an integer moves to the next list, and other lines become actions of the current list
    	// while it is 0..3. E.g. lines "2, A, B, 0, 1, C" give list 0 = A,B, list 1 empty, list 2
    	// = C.
    	int internalSection = -1;
    	actions.clear();
    	actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
        actions.add(new ArrayList<>());
    	try{
    		FileInputStream fis = new FileInputStream(EXE_DIR + File.separator + "exe.prg");
    		Scanner sc = new Scanner(fis);
    		while(sc.hasNextLine()){
    			String line = sc.nextLine();
    			//Если не удается конвертировать в число - это команда
    			//Если удастся - комплекс команд
    			int count = 0;
    			try{
    				// Only whether the line parses matters here; the number itself is not compared
    				// with how many action lines follow.
    				count = Integer.valueOf(line);
    				internalSection++;
            	}catch(NumberFormatException ex){
            		if(internalSection>=0 && internalSection < 4){
    					actions.get(internalSection).add(new ExeAction(line));
    				}
            	}
    		}
    		sc.close();
    	}catch(IOException ex){
    		
    	}
    	// If the file cannot be opened, the four empty lists remain; either way list 0 is shown.
    	selectedExe = 0;
    	refreshTable();
    }
    
    //Записываем вправы
    public void saveExe(){
    	try{
    		FileOutputStream fos = new FileOutputStream(EXE_DIR + File.separator + "exe.prg");
    		PrintWriter printWriter = new PrintWriter(fos);
    		// Each list is written as its size followed by one action.save() line per action,
    		// which is the layout loadExe reads back, provided no saved line parses as an integer.
    		for(int i=0; i<actions.size(); i++){
        		ArrayList<ExeAction> currentActions = actions.get(i);
        		printWriter.println(currentActions.size());
        		currentActions.forEach(action->{
        			printWriter.println(action.save());
        		});
        	}
        	printWriter.close();
        	// PrintWriter does not throw on write failures, so checkError is used to turn them
        	// into an IOException that gets logged.
        	if(printWriter.checkError()){
        		throw new IOException("exe.prg not written");
        	}
    	}catch(IOException ex){
    		LogService.write("Exe save error: " + ex.getMessage());
    	}
    }
    
    public void setOutputTimeLabel(Label outputLabel){
		this.outputLabel = outputLabel;
	}
    
    public void addAction(ExeAction action) {
    	// A newly added action always starts at second 0 with zero duration; it replaces the
    	// selected row or, with no selection, is appended.
    	action.start = 0;
    	action.duration = 0;
    	//Если нет выделения - добавляем в конец, иначе заменяем выделенное
        int selectedIndex = exeTable.getSelectionModel().getSelectedIndex();
    	if(selectedIndex>=0){
    		actions.get(selectedExe).remove(selectedIndex);
    		actions.get(selectedExe).add(selectedIndex,action);
    	}else{
    		actions.get(selectedExe).add(action);	
    	}
    	refreshTable();
    	//Опять нужный выделим нужный и перфокусируемся на нем
    	//т.к таблица обновлялась
    	if(selectedIndex>=0){
    		exeTable.requestFocus();
            exeTable.getSelectionModel().select(selectedIndex);
            exeTable.getFocusModel().focus(selectedIndex);
    	}
    }
    
    public void selectExe(int index){
    	selectedExe = index;
    	refreshTable();
    }
    
    public int getSelectedExe(){
    	return selectedExe;
    }
    
    public void setEnableEditing(boolean state){
    	isEnableEditind = state;
    	exeTable.setEditable(state);
    	// The buttons are enabled exactly when editing is allowed.
    	buttons.forEach(b->{
    		b.setDisable(!state);
    	});
    }
    
    public boolean isInProgress(){
    	return isInProgress;
    }
    
    public boolean startExe(){
    	// A second call while running does not restart anything and simply reports true.
    	if(timeline==null){
			startTimeMills = System.currentTimeMillis();
	    	int maxTimeInExe = 0;
	    	for(int i = 0; i<actions.get(selectedExe).size(); i++){
	    		ExeAction action = actions.get(selectedExe).get(i);
	    		if(action.start+action.duration>maxTimeInExe){
	    			maxTimeInExe = action.start + action.duration;
	    		}
	    	}
	    	
	    	// The run ends 10 s after the latest end time; e.g. actions (start 0, duration 5) and
	    	// (start 12, duration 3) give a maximum of 15, so it stops 25 s after start.
	    	stopTimeMills = startTimeMills + (maxTimeInExe+10)*1000;
	    	timePast = -1;
	    	
	        // Ticks every 50 ms, but work happens only when the whole-second count advances, so
	        // each action is sent once, on the tick where realTime first equals its start.
	        timeline = new Timeline(new KeyFrame(Duration.millis(50), ae-> {
	        	//Если в каком-то из действий подошло время для него
	        	//Отправляем с высоким приоритетом нужную команду
				ArrayList<ExeAction> currentActions = actions.get(selectedExe);
				long realTime = (System.currentTimeMillis() - startTimeMills)/1000;
				
				//Счетчик времени выполнения показываем только один раз в секунду
				//Это упрощает визуализацию
				if(realTime>timePast){
					currentActions.forEach(action ->{
						if(action.start==realTime){
							SerialService.getInstance().sendMessage(action.getCommand(),SerialService.MessagePrio.HI,Settings.hiRepeaterCount);
						}
					});
					//Если задан лейбл для вывода времени - выведем его, через каждую секунду
					if(outputLabel!=null){
						// Shows minutes and zero-padded seconds, e.g. 75 s becomes "1.15".
						outputLabel.setText(String.format("%d.%02d", realTime/60, realTime%60));
					}
					
					timePast = realTime;
				}
				
				//Если время совсем вышло - останавливаем упражнение
				if(stopTimeMills < System.currentTimeMillis()){
					// Calling stopExe from inside the handler stops the timeline and sets it to
					// null.
					stopExe();
				}
	        }));
	        timeline.setCycleCount(Animation.INDEFINITE);
	        timeline.play();
	        isInProgress = true;
    	}else{
    		isInProgress = true; //Упражнение уже выполняется
    	}
    	
    	return isInProgress;
    }
    
    public void stopExe(){
    	// Does nothing when nothing runs; setting timeline to null lets the next startExe build a
    	// fresh timeline.
    	if(timeline!=null){
    		if(outputLabel!=null){
    			outputLabel.setText("");
			}
    		timeline.stop();
    		isInProgress = false;
    		timeline = null;
    	}
    }
    
    //Перезаполнение данными таблицы
    private void refreshTable(){
        exeTable.getItems().clear();
        // The table receives the same ExeAction objects that the list holds, so cell edits change
        // the stored actions directly.
        exeTable.getItems().addAll(actions.get(selectedExe));
        exeTable.setEditable(isEnableEditind);
    }
    
    
}
