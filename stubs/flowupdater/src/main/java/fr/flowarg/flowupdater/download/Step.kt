// Stand-in for FlowUpdater (served by no registry reached here): the update steps it reports.
package fr.flowarg.flowupdater.download

enum class Step { READ, DL_LIBS, DL_ASSETS, EXTRACT_NATIVES, MOD_LOADER, MODS, EXTERNAL_FILES, POST_EXECUTIONS, END, INTEGRATION, MOD_PACK }
