/**
 *Интерфейс обработки управления
 */
public abstract class Input {
    
    /**
     * Получение угла
     * @return угол
     */
    public abstract int getAngle();

    /**
     * Запуск обработчика
     */
    public abstract void run();
    
    /**
     * Обработка нащатой клавиши
     * @param k
     */
    public void keyPressed(int k){}

    /**
     * Обаботка освобожденной клавиши
     * @param k
     */
    public void keyReleased(int k){}

    /**
     * Отмена действий
     */
    public void reset() {}
}
