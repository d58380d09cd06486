package ui;

/**
 * Called by the workbench window advisor around the opening of the first window. The ui bundle
 * registers its implementation as an OSGi service.
 */
public interface IUIInitial {
	void preWindowOpen();

	void postWindowOpen();
}
