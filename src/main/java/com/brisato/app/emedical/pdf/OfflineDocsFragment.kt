/*
 * Lists downloaded PDFs in sections: public files from the offline folder and, when logged in,
 * files from its loggedin subfolder, each group under its own header. onViewCreated builds the
 * list with searchPdf, switches between the recycler and an empty view, and wires OfflineAdapter
 * so that tapping a row opens the viewer. The delete button asks for confirmation, then removeFile
 * deletes the file, drops its row and removes a header left without files. setOpenFile must be
 * called before the view is created for its file to open.
 */
package com.brisato.app.emedical.pdf

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brisato.app.emedical.MainFragment
import com.brisato.app.emedical.R
import com.brisato.app.emedical.html.MainWebView
import com.brisato.app.emedical.main.MainActivity
import java.io.File

class OfflineDocsFragment : MainFragment() {
    /**
     * Set by setOpenFile, opened once at the end of onViewCreated, then cleared so a recreated
     * view does not open it again.
     */
    var fileToOpen: File? = null
    /**
     * Kept so removeFile can switch to the empty view after the last row goes; both stay null
     * until onViewCreated runs.
     */
    var recyclerView:View? = null
    var emptyView:View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offline_docs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = requireView().findViewById<RecyclerView>(R.id.recycler)

        recycler.layoutManager = LinearLayoutManager(context)

        // Each header goes in directly before its own rows, and only when its group has files;
        // removeFile relies on this order.
        var list = mutableListOf<Item>()
        // false reads the offline folder root, which holds the public files saved while logged
        // out.
        var grp = searchPdf(false)
        if(!grp.isEmpty()) {
            grp.sortWith(Comparator { o1, o2 -> o1.name.compareTo(o2.file.name)})
            list.add(OfflineHeader("Public", false))
            list.addAll(grp)
        }
        if(MainWebView.isLoggedIn(null)) {
            grp = searchPdf(true)
            if(!grp.isEmpty()) {
                // String.compareTo is case-sensitive, so "Zeta.pdf" sorts before "alpha.pdf".
                grp.sortWith(Comparator { o1, o2 -> o1.name.compareTo(o2.name)})
                list.add(OfflineHeader("Private", true))
                list.addAll(grp)
            }
        }
        recyclerView = requireView().findViewById(R.id.recycler)
        emptyView = requireView().findViewById(R.id.emptyView)

        // With nothing to list, the empty view is shown and no adapter is attached.
        if(list.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recycler).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.emptyView).visibility = View.VISIBLE
            return
        }

        requireView().findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.emptyView).visibility = View.GONE

        val adapter = OfflineAdapter(list) { startPdfViewer(it.file) }
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        fileToOpen?.let {
            startPdfViewer(it)
            fileToOpen = null
        }
    }

    fun startPdfViewer(file:File) {
        MainActivity.startPdfViewer(context, file)
    }
    fun removeFile(item:OfflineItem, pos:Int, adapter:OfflineAdapter) {
        item.file.delete() // delete the file.
        // pos comes from the holder's adapterPosition, so it indexes the same list the adapter
        // draws from.
        val removedItem = adapter.items.removeAt(pos)
        var num = 0
        var sectionItem: Item? = null
        // recalculate number of items which have same isLogIn.
        for (curItem in adapter.items) {
            if (curItem.isLogIn() == removedItem.isLogIn()) {
                num++
                sectionItem = curItem
            }
        }
        // remove header, if only the header is left with same isLogIn.
        if (num == 1) {
            (adapter.items as MutableCollection<Item?>).remove(sectionItem)
            // A lone remaining header sat directly above pos. For [Public header, a.pdf], deleting
            // a.pdf at pos 1 leaves num 1, so the header goes and rows 0 and 1 are reported. For
            // [header, a.pdf, b.pdf], deleting b.pdf at pos 2 leaves num 2, so only row 2 is
            // reported.
            adapter.notifyItemRangeRemoved(pos - 1, 2)
        } else {
            adapter.notifyItemRangeRemoved(pos, 1)
        }
        if (adapter.items.isEmpty()) {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }
    }

    fun setOpenFile(file: File) {
        fileToOpen = file
    }

    /**
     * items is the live list that removeFile edits, and listener receives the tapped file row.
     */
    inner class OfflineAdapter( val items: MutableList<Item>, val listener: (OfflineItem) -> Unit
    ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_SECTION = 1
        private val TYPE_VALUE = 2

        /**
         * Any view type other than TYPE_SECTION gets the file-row layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if(viewType == TYPE_SECTION) {
                return OfflineHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.offline_section_header, parent, false))
            }
            return OfflineViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.offline_item, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(holder.itemViewType == TYPE_SECTION) {
                (holder as OfflineHeaderHolder).bind(items.get(position) as OfflineHeader)
            } else {
                (holder as OfflineViewHolder).bind(items.get(position) as OfflineItem, listener)
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            if(items.get(position) is OfflineItem) {
                return TYPE_VALUE
            } else if(items.get(position) is OfflineHeader) {
                return TYPE_SECTION
            }
            return -1
        }

        inner class OfflineHeaderHolder(
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: OfflineHeader) {
                val title = itemView.findViewById<TextView>(R.id.title)
                title.text = item.name
            }
        }
        inner class OfflineViewHolder(
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            /**
             * Holders are reused, so both click listeners are set again on every bind for the
             * current item.
             */
            fun bind(item: OfflineItem, listener: (OfflineItem) -> Unit) {
                val title = itemView.findViewById<TextView>(R.id.title)
                title.text = item.name
                itemView.setOnClickListener{ listener(item) }
                val delete = itemView.findViewById<ImageView>(R.id.delete)
                delete.setOnClickListener {
                    AlertDialog.Builder(itemView.context)
                        .setMessage("Do you want to delete the file?")
                        .setPositiveButton("OK", object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // adapterPosition is read when OK is pressed, so it stays current
                                // even if earlier deletions shifted this row.
                                removeFile(item, adapterPosition, this@OfflineAdapter)
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show()
                }
            }
        }
    }
    companion object {
        fun newInstance(): OfflineDocsFragment {
            return OfflineDocsFragment()
        }
        /**
         * Always lists public folders, so the tmp folder used for non-public downloads is never
         * searched.
         */
        fun searchPdf(isLoggedIn:Boolean):MutableList<OfflineItem> {
            val fileList: Array<out File>? = DownloadPdf.getOfflineDir(isLoggedIn, true).listFiles()
            val list = mutableListOf<OfflineItem>()
            // listFiles returns null when the folder is missing or unreadable, which gives an
            // empty list.
            if(fileList == null) return list
            for(file in fileList) {
                // The isPdf filter also skips the loggedin and tmp subfolders inside the offline
                // root.
                if(isPdf(file)) {
                    list.add(OfflineItem(file, isLoggedIn))
                }
            }
            return list
        }
        /**
         * True only for regular files whose name ends in ".pdf" in any case, such as "Report.PDF";
         * a folder named "x.pdf" fails.
         */
        fun isPdf(file:File):Boolean {
            if (file.isFile &&
                file.name.toLowerCase().endsWith(".pdf")
            ) {
                return true
            }
            return false
        }
    }
}
