// The built editor page (index.html) in jsdom with a fake `Android` bridge, driven the way
// widget/EditorWebView drives it.
const { test } = require('node:test')
const assert = require('node:assert')
const fs = require('fs')
const path = require('path')
const { JSDOM } = require('jsdom')

const html = fs.readFileSync(path.resolve(process.env.EDITOR_HTML || path.join(__dirname, '../../target/assets/index.html')), 'utf8')

function openPage() {
  const saved = []
  const messages = []
  const dom = new JSDOM(html, {
    runScripts: 'dangerously',
    pretendToBeVisual: true,
    beforeParse(window) {
      window.Android = {
        receiveEditorData: (json) => saved.push(JSON.parse(json)),
        webViewMessage: (body) => messages.push(JSON.parse(body)),
        onEditorStateChange: () => {},
      }
      // Layout that jsdom lacks and ProseMirror asks for.
      const rect = { top: 0, left: 0, right: 0, bottom: 0, width: 0, height: 0, x: 0, y: 0 }
      window.Range.prototype.getClientRects = () => []
      window.Range.prototype.getBoundingClientRect = () => rect
      window.document.elementFromPoint = () => null
      window.scrollTo = () => {}
    },
  })
  const { window } = dom
  window.setEditorable(true)
  return { window, saved, messages, last: () => saved[saved.length - 1] }
}

const settle = () => new Promise((resolve) => setTimeout(resolve, 20))
const post = async (window, message) => {
  window.postMessage(message, '*')
  await settle()
}
const blocks = (doc) => doc.content.filter((node) => node.type === 'twoLineBlock')
const lineText = (block, i) => block.content[i].content.map((t) => t.text).join('')

const note = {
  type: 'doc',
  content: [
    { type: 'heading', attrs: { level: 1, textAlign: 'left' }, content: [{ type: 'text', text: '欢迎使用' }] },
    { type: 'paragraph', content: [{ type: 'text', text: '第一段' }] },
  ],
}

test('sendEditorData shows the title and the note; no content gives an empty paragraph', () => {
  const page = openPage()
  page.window.sendEditorData({ success: true, fileName: 'rec1', title: '会议', content: note, processingTime: 1 })
  const doc = page.window.document
  assert.strictEqual(doc.getElementById('title').value, '会议')
  assert.strictEqual(doc.querySelector('#editor h1').textContent, '欢迎使用')
  assert.strictEqual(doc.querySelector('#editor p').textContent, '第一段')

  page.window.sendEditorData({ success: true, fileName: 'rec2', title: '空', content: JSON.stringify(note) })
  assert.strictEqual(doc.querySelector('#editor h1').textContent, '欢迎使用')
  page.window.sendEditorData({ success: true, fileName: 'rec3', title: '空', content: null })
  const blocksShown = [...doc.querySelector('#editor .ProseMirror').children]
  assert.deepStrictEqual(blocksShown.map((el) => el.tagName + ':' + el.textContent), ['P:'])
  assert.strictEqual(page.saved.length, 0, 'loading a note is not an edit')
})

test('an edit and a format come back as Tiptap JSON with title and fileName', async () => {
  const page = openPage()
  page.window.sendEditorData({ success: true, fileName: 'rec1', title: '会议', content: note })
  page.window.EditorAPI.insertText('新内容')
  const edited = page.last()
  assert.strictEqual(edited.title, '会议')
  assert.strictEqual(edited.fileName, 'rec1')
  assert.strictEqual(edited.content.type, 'doc')
  assert.match(JSON.stringify(edited.content), /新内容/)

  await post(page.window, { type: 'formatText', format: 'heading2' })
  await post(page.window, { type: 'formatText', format: 'align', color: 'center' })
  const heading = page.last().content.content.find((node) => node.type === 'heading' && node.attrs.level === 2)
  assert.ok(heading, 'the block under the cursor became a level 2 heading')
  assert.strictEqual(heading.attrs.textAlign, 'center')
  const states = page.messages.filter((m) => m.type === 'editorStateChange').map((m) => m.data)
  assert.ok(states.some((s) => s.state === 'heading2' && s.value === true))
  assert.ok(states.some((s) => s.state === 'alignCenter' && s.value === true))
})

test('a two-line block is inserted, updated, saved and survives a reload', async () => {
  const page = openPage()
  page.window.sendEditorData({ success: true, fileName: 'rec1', title: '直播', content: note })
  await post(page.window, { type: 'insertTwoLineBlock', original: 'Hello', translation: '你' })
  await post(page.window, { type: 'updateLastTwoLineBlock', original: 'Hello world', translation: '你好世界' })
  const saved = page.last().content
  assert.strictEqual(blocks(saved).length, 1)
  assert.strictEqual(lineText(blocks(saved)[0], 0), 'Hello world')
  assert.strictEqual(lineText(blocks(saved)[0], 1), '你好世界')

  const reloaded = openPage()
  reloaded.window.sendEditorData({ success: true, fileName: 'rec1', title: '直播', content: JSON.parse(JSON.stringify(saved)) })
  const lines = reloaded.window.document.querySelectorAll('#editor .two-line-block p')
  assert.deepStrictEqual([...lines].map((p) => p.textContent), ['Hello world', '你好世界'])
  await post(reloaded.window, { type: 'insertTwoLineBlock', original: 'Bye', translation: '再见' })
  const again = blocks(reloaded.last().content)
  assert.deepStrictEqual(again.map((b) => lineText(b, 0)), ['Hello world', 'Bye'])
})
