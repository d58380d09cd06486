package com.obvelin.huawei.platform.core.externaltools;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.externaltools.model.ExternalTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the outside programs described in tools.xml of the external tools folder
 * (externaltools/ in the product's install location). Each &lt;tool&gt; element gives its values
 * as attributes or as child elements of the same name: chip (comma-separated chip names),
 * nameEN, nameCN, descEN, descCN, docEN, docCN, icon, exe. A missing folder or descriptor means
 * no external tools.
 */
public class ToolsLoader {
	private static final String FOLDER = "externaltools"; //$NON-NLS-1$
	private static final String DESCRIPTOR = "tools.xml"; //$NON-NLS-1$
	private static final String[] NAMES = { "chip", "nameEN", "nameCN", "descEN", "descCN", "docEN", "docCN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"icon", "exe" }; //$NON-NLS-1$ //$NON-NLS-2$

	public static ToolsLoader instance = new ToolsLoader(null);

	private File folder;
	private List<ExternalTool> tools;

	/**
	 * @param folder the external tools folder; null for externaltools/ in the install location
	 */
	public ToolsLoader(File folder) {
		this.folder = folder;
	}

	private synchronized File getFolder() {
		if (folder == null) {
			folder = new File(Platform.getInstallLocation().getURL().getFile(), FOLDER);
		}
		return folder;
	}

	/**
	 * The descriptor is read once; later calls answer the same list and instances.
	 */
	public synchronized List<ExternalTool> getExternalTools() {
		if (tools == null) {
			tools = new ArrayList<ExternalTool>();
			File file = new File(getFolder(), DESCRIPTOR);
			if (file.isFile()) {
				try {
					NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
							.getElementsByTagName("tool"); //$NON-NLS-1$
					for (int i = 0; i < nodes.getLength(); i++) {
						tools.add(new ExternalTool(readValues((Element) nodes.item(i))));
					}
				} catch (Exception e) {
					tools.clear();
					PlatformCoreActivator.log(e);
				}
			}
		}
		return tools;
	}

	private static Map<String, String> readValues(Element element) {
		Map<String, String> values = new HashMap<String, String>();
		for (String name : NAMES) {
			if (element.hasAttribute(name)) {
				values.put(name, element.getAttribute(name).trim());
			} else {
				NodeList children = element.getElementsByTagName(name);
				if (children.getLength() > 0) {
					values.put(name, children.item(0).getTextContent().trim());
				}
			}
		}
		return values;
	}

	/**
	 * The file at relativePath inside the external tools folder; null for a null or empty path.
	 */
	public File findsubfilesInExternalFolder(String relativePath) {
		if (relativePath == null || relativePath.trim().length() == 0) {
			return null;
		}
		return new File(getFolder(), relativePath.trim());
	}
}
