package daltazo;

/**
 * The main window's control area. ICC3D creates it and hands it out through getControlArea; it
 * holds nothing yet.
 */
public class ControlArea {
}
