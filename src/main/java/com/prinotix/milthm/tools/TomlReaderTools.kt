/*
 * Reads and updates the GraphicsBackend key in the VideoSetting table of a TOML config file using
 * the ktoml parser and writer. getSelectedValue parses a file under the app's external files
 * directory and maps the stored value to a display label. saveTomlData parses a caller-supplied
 * file, patches or creates the table and key, and rewrites the whole file. The two node-building
 * helpers supply the pieces saveTomlData appends when the table or key is absent.
 */
package com.prinotix.milthm.tools

import android.content.Context
import com.akuleshov7.ktoml.Toml
import com.akuleshov7.ktoml.TomlIndentation
import com.akuleshov7.ktoml.TomlOutputConfig
import com.akuleshov7.ktoml.tree.nodes.TableType
import com.akuleshov7.ktoml.tree.nodes.TomlKeyValuePrimitive
import com.akuleshov7.ktoml.tree.nodes.TomlNode
import com.akuleshov7.ktoml.tree.nodes.TomlTable
import com.akuleshov7.ktoml.tree.nodes.pairs.keys.TomlKey
import com.akuleshov7.ktoml.tree.nodes.pairs.values.TomlBasicString
import java.io.File
import kotlin.jvm.JvmStatic

object TomlReaderTools {
    // Maps a backend name to its canonical spelling
    @JvmStatic
    fun quotedType(type: String): String {
        // Matching ignores case, so "VULKAN" yields "Vulkan"; any other input, including an empty
        // string, yields lowercase "auto".
        return when (type.lowercase()) {
            "opengl" -> {
                "OpenGL"
            }
            "vulkan" -> {
                "Vulkan"
            }
            else -> {
                "auto"
            }
        }
    }

    // Builds a key = "value" node
    @JvmStatic
    fun tomlKeyValuePrimitiveNode(k: String, v: String): TomlNode {
        // The quotes are placed inside the stored content itself; line number 0 is used since the
        // node has no source line, with no leading comments and an empty inline comment.
        return TomlKeyValuePrimitive(
            TomlKey(k, 0),
            TomlBasicString("\"$v\"", 0),
            0,
            emptyList(),
            "",
        )
    }

    /**
     * Creates an empty primitive table header with the given name; the caller adds its children.
     */
    @JvmStatic
    fun tomlTableNode(name: String): TomlNode {
        return TomlTable(
            fullTableKey = TomlKey(name, 0),
            lineNo = 0,
            type = TableType.PRIMITIVE,
        )
    }

    //Get selected value
    @JvmStatic
    fun getSelectedValue(context: Context, fileName: String): String {
        return try {
            // read the TOML file
            val file = File(context.getExternalFilesDir(null), fileName)
            // A missing or unreadable file throws here and ends in the catch, which returns
            // "Auto".
            val tomlContent = file.readText()

            val toml = Toml(
                outputConfig = TomlOutputConfig(
                    indentation = TomlIndentation.NONE,
                ),
            )
            val parsedConfig = toml.tomlParser.parseString(tomlContent)

            // Looks up the VideoSetting table and its first primitive pair whose key text is
            // GraphicsBackend; any missing step leaves backend null.
            val backend = parsedConfig.findTableInAstByName("VideoSetting")?.children
                ?.filterIsInstance<TomlKeyValuePrimitive>()
                ?.firstOrNull { it.key.toString() == "GraphicsBackend" }

            // A null backend becomes the string "null" here, which falls to the else branch, so an
            // absent key reads as "Auto".
            when(backend?.value?.content.toString().lowercase()) {
                "opengl" -> { "OpenGL" }
                "vulkan" -> { "Vulkan" }
                else -> { "Auto" }
            }
        } catch (e: Exception) {
            println("Error reading config.toml: ${e.message}")
            "Auto"
        }
    }

    @JvmStatic
    fun saveTomlData(type: String, toml: Toml, configTomlFile: File) {
        try {
            // The caller's Toml instance supplies both parser and writer, so its output config
            // decides the rewritten layout.
            val configTomlContent = toml.tomlParser.parseString(configTomlFile.readText())

            val graphicsBackend = quotedType(type)

            // Only top-level children are searched.
            val videoSettingTable = configTomlContent.children.find { it.name == "VideoSetting" } as TomlTable?

            if (videoSettingTable != null) {
                val keyValue = videoSettingTable.children
                    .filterIsInstance<TomlKeyValuePrimitive>()
                    .find { it.name == "GraphicsBackend" }

                // An existing pair is changed in place; otherwise a new pair is appended to the
                // table.
                if (keyValue != null) {
                    keyValue.value.content = graphicsBackend
                } else {
                    val newKeyValue = tomlKeyValuePrimitiveNode("GraphicsBackend", graphicsBackend)
                    videoSettingTable.children.add(newKeyValue)
                }
            } else {
                // With no VideoSetting table, a new one holding just the backend key is appended
                // at the end of the document.
                val newTable = tomlTableNode("VideoSetting")
                val newKeyValue = tomlKeyValuePrimitiveNode("GraphicsBackend", graphicsBackend)
                newTable.children.add(newKeyValue)

                configTomlContent.children.add(newTable)
            }

            // The whole file is replaced with the re-serialized tree, so its formatting follows
            // the writer rather than the original text.
            configTomlFile.writeText(
                toml.tomlWriter.writeToString(configTomlContent)
            )
        } catch (e: Exception) {
            // Failures are only printed, and the caller gets no signal.
            e.printStackTrace()
        }
    }
}
