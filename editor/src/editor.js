// The note editor page shown by widget/EditorWebView (file:///android_asset/index.html).
// Kotlin calls window.sendEditorData, setEditorable, handleSaveComplete and EditorAPI, and posts
// `message` events (formatText, insertTwoLineBlock, updateLastTwoLineBlock); the page answers
// through the `Android` bridge: receiveEditorData on every change, webViewMessage for toolbar state.
import { Editor, Node, mergeAttributes } from '@tiptap/core'
import StarterKit from '@tiptap/starter-kit'
import Underline from '@tiptap/extension-underline'
import TextAlign from '@tiptap/extension-text-align'
import Highlight from '@tiptap/extension-highlight'
import TaskList from '@tiptap/extension-task-list'
import TaskItem from '@tiptap/extension-task-item'
import Image from '@tiptap/extension-image'

// An original line and its translation, kept together as two paragraphs.
const TwoLineBlock = Node.create({
  name: 'twoLineBlock',
  group: 'block',
  content: 'paragraph paragraph',
  defining: true,
  parseHTML() {
    return [{ tag: 'div.two-line-block' }]
  },
  renderHTML({ HTMLAttributes }) {
    return ['div', mergeAttributes(HTMLAttributes, { class: 'two-line-block' }), 0]
  },
})

const titleInput = document.getElementById('title')
const statusView = document.getElementById('status')
const imageInput = document.getElementById('image-input')
let fileName = ''

function callAndroid(method, ...args) {
  if (window.Android && typeof window.Android[method] === 'function') window.Android[method](...args)
}

function emptyDoc() {
  return { type: 'doc', content: [{ type: 'paragraph' }] }
}

// Content arrives as a Tiptap document, a JSON string of one, an HTML string, or nothing.
function toDoc(content) {
  if (typeof content === 'string') {
    if (!content.trim()) return emptyDoc()
    try {
      content = JSON.parse(content)
    } catch (e) {
      return content
    }
  }
  if (Array.isArray(content)) content = { type: 'doc', content }
  if (!content || typeof content !== 'object' || !Array.isArray(content.content) || !content.content.length) {
    return emptyDoc()
  }
  return content
}

const editor = new Editor({
  element: document.getElementById('editor'),
  extensions: [
    StarterKit,
    Underline,
    TextAlign.configure({ types: ['heading', 'paragraph'] }),
    Highlight.configure({ multicolor: true }),
    TaskList,
    TaskItem.configure({ nested: true }),
    Image.configure({ allowBase64: true }),
    TwoLineBlock,
  ],
  content: emptyDoc(),
})

function sendData() {
  callAndroid('receiveEditorData', JSON.stringify({ title: titleInput.value, content: editor.getJSON(), fileName }))
}

function postToAndroid(message) {
  callAndroid('webViewMessage', JSON.stringify(message))
}

// Toolbar state: only changes are reported, by the names EditorWebView.handleEditorStateChange reads.
const lastState = {}
let lastHighlight = null

function reportState() {
  const state = {
    bold: editor.isActive('bold'),
    italic: editor.isActive('italic'),
    underline: editor.isActive('underline'),
    strike: editor.isActive('strike'),
    bulletlist: editor.isActive('bulletList'),
    orderedlist: editor.isActive('orderedList'),
    tasklist: editor.isActive('taskList'),
    alignLeft: editor.isActive({ textAlign: 'left' }),
    alignCenter: editor.isActive({ textAlign: 'center' }),
    alignRight: editor.isActive({ textAlign: 'right' }),
    image: editor.isActive('image'),
  }
  for (let level = 1; level <= 4; level++) state['heading' + level] = editor.isActive('heading', { level })
  Object.keys(state).forEach((name) => {
    if (lastState[name] === state[name]) return
    lastState[name] = state[name]
    postToAndroid({ type: 'editorStateChange', data: { state: name, value: state[name] } })
  })
  // Highlight buttons are matched by colour, so the old colour is switched off before the new one.
  const color = editor.isActive('highlight') ? editor.getAttributes('highlight').color || null : null
  if (color === lastHighlight) return
  if (lastHighlight) postToAndroid({ type: 'editorStateChange', data: { state: 'highlight', value: false, color: lastHighlight } })
  if (color) postToAndroid({ type: 'editorStateChange', data: { state: 'highlight', value: true, color } })
  lastHighlight = color
}

editor.on('update', sendData)
editor.on('transaction', reportState)
titleInput.addEventListener('input', sendData)

const FORMATS = {
  bold: (c) => c.toggleBold(),
  italic: (c) => c.toggleItalic(),
  underline: (c) => c.toggleUnderline(),
  strike: (c) => c.toggleStrike(),
  bulletlist: (c) => c.toggleBulletList(),
  orderedlist: (c) => c.toggleOrderedList(),
  tasklist: (c) => c.toggleTaskList(),
  align: (c, value) => c.setTextAlign(value),
  highlight: (c, color) => (!color || color === 'none' ? c.unsetHighlight() : c.toggleHighlight({ color })),
}

function formatText(format, value) {
  if (format === 'image') {
    imageInput.click()
    return
  }
  const heading = /^heading([1-4])$/.exec(format)
  const apply = heading ? (c) => c.toggleHeading({ level: Number(heading[1]) }) : FORMATS[format]
  if (!apply) {
    postToAndroid({ type: 'formatTextError', message: 'unknown format: ' + format })
    return
  }
  const done = apply(editor.chain().focus(), value).run()
  postToAndroid(done ? { type: 'formatTextSuccess', format } : { type: 'formatTextError', format, message: 'not applicable here' })
}

imageInput.addEventListener('change', () => {
  const file = imageInput.files && imageInput.files[0]
  imageInput.value = ''
  if (!file) return
  const reader = new FileReader()
  reader.onload = () => editor.chain().focus().setImage({ src: reader.result }).run()
  reader.readAsDataURL(file)
})

function twoLineNode(original, translation) {
  const schema = editor.schema
  const line = (text) => schema.nodes.paragraph.create(null, text ? schema.text(text) : null)
  return schema.nodes.twoLineBlock.create(null, [line(original), line(translation)])
}

// Appends a block at the end of the note, or replaces the last one (falling back to appending).
function putTwoLineBlock(message, replaceLast) {
  const { state, view } = editor
  const node = twoLineNode(String(message.original || ''), String(message.translation || ''))
  let last = null
  if (replaceLast) {
    state.doc.forEach((child, offset) => {
      if (child.type.name === 'twoLineBlock') last = { child, offset }
    })
  }
  const tr = last
    ? state.tr.replaceWith(last.offset, last.offset + last.child.nodeSize, node)
    : state.tr.insert(state.doc.content.size, node)
  view.dispatch(tr)
  if (!last) window.scrollTo(0, document.body.scrollHeight)
}

window.addEventListener('message', (event) => {
  let message = event.data
  if (typeof message === 'string') {
    try {
      message = JSON.parse(message)
    } catch (e) {
      return
    }
  }
  if (!message || typeof message !== 'object') return
  if (message.type === 'formatText') formatText(message.format, message.color)
  else if (message.type === 'insertTwoLineBlock') putTwoLineBlock(message, false)
  else if (message.type === 'updateLastTwoLineBlock') putTwoLineBlock(message, true)
})

window.sendEditorData = function (payload) {
  payload = payload || {}
  fileName = payload.fileName || ''
  titleInput.value = payload.title || ''
  editor.commands.setContent(toDoc(payload.content), false)
}

window.setEditorable = function (editable) {
  editor.setEditable(!!editable, false)
  titleInput.readOnly = !editable
}

window.handleSaveComplete = function (success) {
  statusView.textContent = success ? '已保存' : '保存失败'
  statusView.className = success ? '' : 'failed'
}

window.EditorAPI = {
  setContent: (content) => editor.commands.setContent(toDoc(content), true),
  insertText: (text) => text && editor.chain().focus().insertContent({ type: 'text', text: String(text) }).run(),
  clearContent: () => editor.commands.clearContent(true),
}
